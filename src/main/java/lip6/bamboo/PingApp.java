/*
 * A Pastry application that routes numbered ping messages toward an id. On delivery it stamps each
 * message with the node that received it and that node's leaf set, then hands the message to the
 * ping's manager, and each forwarding node adds one hop.
 */
package lip6.bamboo;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

import rice.pastry.Id;
import rice.pastry.PastryNode;
import rice.pastry.client.CommonAPIAppl;
import rice.pastry.messaging.Message;
import rice.pastry.routing.RouteMessage;
import rice.pastry.routing.SendOptions;
import rice.pastry.security.Credentials;
import rice.pastry.security.PermissiveCredentials;

/**
 * simple CommonAPI application that accepts ping
 * messages and records them when it receives one.
 *
 */

public class PingApp extends CommonAPIAppl {

    /**
     * One permissive credentials object is shared by every instance, both for sending and for
     * getCredentials.
     */
    private static Credentials cred = new PermissiveCredentials();

    PastryNode pastryNode;

    static Logger log = Logger.getLogger(PingApp.class);

    public PingApp(PastryNode pn) {
	super(pn, "PingApp");
	pastryNode = pn;
    }

    public void pingNode(Id dest, int pingId, PingManager pm) {

	Message msg = new PingMsg(getAddress(), getNodeId(), dest, pingId, pm);
	routeMsg(dest, msg, cred, new SendOptions());
    }

    public Credentials getCredentials() {
	return cred;
    }

    // Called when we receive a message.
    public void deliver(Id key, Message msg){
	((PingMsg) msg).setActualRecipient(getNodeId());
	((PingMsg) msg).setReceiverLeafSet(pastryNode.getLeafSet());
	// Recipient and leaf set are set before the manager records the ping. A RemoteException from
	// the manager is only logged, so delivery never throws.
	try {
	    PingManager pm = ((PingMsg) msg).getPingManager();
	    pm.recordReciept((PingMsg) msg);
	    log.debug("Ping message " + ((PingMsg) msg).getId() + " received at " + getNodeId() + " with hops " + ((PingMsg) msg).getHops());
	} catch (RemoteException RE) {
	    log.error("Error recording ping message: " + RE);
	}
    }

    // Called when we forward a message.
    public void forward(RouteMessage msg) {
	PingMsg p = (PingMsg) msg.getMessage();
	// The hop is counted before super.forward passes the message on.
	p.recordHop();
	log.debug("Ping message " + p.getId() + " forwarding through " + getNodeId());
	super.forward(msg);
    }
}
