package lip6.bamboo;

import java.util.Date;

import rice.pastry.Id;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

/**
 *  Ping message used to test messaging & other node-specific aspects of Pastry.
 *
*/
public class PingMsg extends Message implements rice.p2p.commonapi.Message {
    protected Id source;
    protected Id target;
    protected Id recipient;
    protected PingManager pm;
    protected LeafSet receiverLeafSet;
    /**
     * sent is stamped at construction, so measured latency includes any delay before routing.
     * received is set by the ping manager on receipt.
     */
    Date sent;
    Date received;

    int pingId;
    int hops;

    public PingMsg(Address addr, Id source, Id target, int pingId, PingManager pm) {
	super(addr);
	this.source = source;
	this.target = target;
        this.pingId = pingId;
        this.pm = pm;
        // Stays null until the routing layer records who took delivery; toString reports "in
        // transit" while it is null.
        this.recipient = null;
        // Incremented once per recordHop call along the route.
        this.hops = 0;
        sent = new Date();
    }

    @Override
    public String toString() {
        String base = "ping from " + source + " to " + target + " with ID " + pingId;
        if(recipient != null)  {
            base += " recieved by " + recipient;
        } else {
            base += " in transit";
        }
        base += " with " + hops + " hops";
        return base;
    }

    public Id getSource() {
        return source;
    }

    public Id getTarget() {
        return target;
    }

    /**
     * Returns the ping round id, not a Pastry message id.
     */
    public int getId() {
        return pingId;
    }

    public LeafSet getReceiverLeafSet() {
        return receiverLeafSet;
    }

    /**
     * If the target for this PingMsg is not present, this message will be routed to the
     * live node "closest" to the ID(the target). This option records the actual recipient
     * through the routing layer.
     */
    public void setActualRecipient(Id id) {
        recipient = id;
    }

    public Id getActualRecipient() {
        return recipient;
    }

    public PingManager getPingManager() {
        return pm;
    }

    public Date getSent() {
        return sent;
    }

    public void setReceived(Date date) {
        received = date;
    }

    public Date getReceived() {
        return received;
    }

    public void setReceiverLeafSet(LeafSet leafSet) {
        this.receiverLeafSet = leafSet;
    }

    public void recordHop() {
        hops++;
    }

    public int getHops() {
        return hops;
    }
}
