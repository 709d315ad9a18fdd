package lip6.bamboo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.apache.log4j.Logger;

import rice.pastry.Id;
import rice.pastry.NodeId;

/**
 * Collects the responses for one ping round (pingId) and logs its tallies once, either when npings
 * distinct senders have answered or when the timeout fires.
 */
public class PingManagerImpl extends UnicastRemoteObject implements PingManager {
    static Logger log = Logger.getLogger(PingManager.class);

    Set<PingMsg> responses;
    Set<Id> senders;
    Id dest;
    Id destOwner;
    int npings;
    int pingId;
    boolean done;
    Timer timeoutTimer;
    Date startTime;

    double avgDistanceNodeSpace = 0.0;

    ControllerImpl controller;

    /** Max wallclock time on methods involving messages */
    static final int MAX_METHOD_TIME = new Integer(System.getProperty("LIP6.maxMethodTime")).intValue();

    /**
     * The timeout is in milliseconds. The timer is scheduled last, so it cannot fire before the
     * fields are set. Its thread is not a daemon, so it keeps running until handleEndOfPing
     * cancels it.
     */
    public PingManagerImpl(Id dest, int npings, int pingId, int timeout, Date startTime, ControllerImpl controller) throws RemoteException {
        responses = new HashSet<PingMsg>();
        senders = new HashSet<Id>();
        this.dest = dest;
        this.npings = npings;
        this.pingId = pingId;
        this.startTime = startTime;
        this.controller = controller;
	timeoutTimer = new Timer(false);
        done = false;
        timeoutTimer.schedule(new EndPing(this), timeout);
    }

    /**
     * Returns true once the round is finished. Returns false while more responses are expected,
     * for a duplicate, or when the owner lookup fails short of the last response. Calls after the
     * round has ended are ignored.
     */
    public synchronized boolean recordReciept(PingMsg msg) {
        Date start = new Date();
        if(done) {
            return true;
        }
        msg.setReceived(new Date());
        // Only the first message from each source counts toward npings. A duplicate is logged and
        // adds nothing to the tallies.
        if(!senders.add(msg.getSource())) {
            log.error("Duplicate ping reciept received: " + msg);
            return false;
        } else {
            responses.add(msg);
        }

        Id destOwner = null;
        try {
            destOwner = controller.getClosestNode(dest);
        } catch (Exception e) {
            log.error("Error getting owner for key: " + e);
            // the last response still ends the round
            if(responses.size() == npings) {
                handleEndOfPing();
                return true;
            }
            return false;
        }

        Id actualRecipient = msg.getActualRecipient();
        int nodesBetween = 0;
        try {
            nodesBetween = controller.getNodesBetween(destOwner, actualRecipient);
        } catch (Exception e) {
            log.error("Error computing node-space distance: " + e);
        }
        // A failed distance lookup leaves 0, which adds nothing to the sum.
        if(nodesBetween != 0) {
            avgDistanceNodeSpace += nodesBetween;
        }

        double leafSetAccuracy = controller.computeLeafSetAccuracy((NodeId) actualRecipient, msg.getReceiverLeafSet());

        log.info(" received response for ping " + pingId + " from " + actualRecipient + " leafset accuracy was " + leafSetAccuracy);

        // responses never exceeds npings here, since reaching npings ends the round and sets done.
        if(responses.size() == npings) {
            log.debug("All pings (" + npings + ") for pingId " + pingId + " recieved.");
            handleEndOfPing();
            return true;
        }
        long elapsed_time = new Date().getTime() - start.getTime();
        if(elapsed_time > MAX_METHOD_TIME) {
            log.warn("recordReciept took " + elapsed_time + " ms.");
        }
        return false;
    }

    /**
     * Final tallies, calculations performed --
     * Method is synchronized since it may be called either by recordReciept() call
     * or due to timer expiry by thread created at constructor call.
     */
    protected synchronized void handleEndOfPing()
    {
        // cancel timer now to prevent endPing being called in either case.
        timeoutTimer.cancel();

        // Both the timer thread and recordReciept can get here; this flag makes the second call a
        // no-op.
        if(done) {
            return;
        }

        long finish_time = new Date().getTime() - startTime.getTime();
        double avg_latency = 0.0, avg_hops = 0.0;
        Map<Id, Integer> recipients = new HashMap<Id, Integer>();

        // compute average latency, hops, and consistency
        Iterator iter = responses.iterator();
        int nresponses = 0;
        while(iter.hasNext()) {
            PingMsg msg = (PingMsg) iter.next();
            Id actualRecipient = msg.getActualRecipient();
            if(recipients.get(actualRecipient) == null) {
                recipients.put(actualRecipient, new Integer(1));
            } else {
                recipients.put(actualRecipient, recipients.get(actualRecipient).intValue() + 1);
            }
            avg_latency += msg.getReceived().getTime() - msg.getSent().getTime();
            avg_hops += msg.getHops();
            nresponses++;
        }
        // With no responses, all averages stay 0.0. Example: latencies of 10, 20 and 30 ms give
        // avg_latency 20.
        if(nresponses > 0) {
            avg_latency /= nresponses;
            avg_hops /= nresponses;
            avgDistanceNodeSpace /= nresponses;
        }

        // compute consistency
        int majority = npings / 2 + 1;
        // The majority is npings / 2 + 1, e.g. 3 for both 4 and 5 pings. Counts sum to at most
        // npings, so at most one recipient can reach it and stopping at the first is enough.
        Set keySet = recipients.keySet();
        iter = keySet.iterator();
        int nconsistent = 0;
        while(iter.hasNext()) {
            Id consensusId = (Id) iter.next();
            if(recipients.get(consensusId).intValue() >= majority) {
                nconsistent = recipients.get(consensusId).intValue();
                break;
            }
        }

        log.info("T = " + finish_time + " finished ping " + pingId
                 + " complete = " + responses.size()
                 + " consistent = " + nconsistent
                 + " avg_latency = " + avg_latency
                 + " avg_distance_node_space = " + avgDistanceNodeSpace
                 + " avg_hops = " + avg_hops + "."
                 );
        // Set only after the summary is logged, while the lock is still held.
        done = true;
    }

    /**
     * Parses the 40 characters at offsets 16 to 55 of the distance's string form as a hexadecimal
     * integer. A shorter string throws StringIndexOutOfBoundsException.
     */
    protected BigDecimal idDistanceToBigDecimal(Id.Distance dist) {
        return new BigDecimal(new BigInteger(dist.toString().substring(16, 56), 16));
    }



}
