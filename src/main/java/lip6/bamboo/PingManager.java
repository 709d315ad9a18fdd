package lip6.bamboo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Methods for recording the receipt of a PingMsg.
 * Ping messages are sent to this manager when they
 * are received, so that the ping's originator can keep
 * track of the hops and path length for each.  Pings already
 * contain a reference to a PingManager so the refs don't 
 * need to be stored seperately.
 */

public interface PingManager extends Remote {

    /**
     * Called by the node that delivers the ping, with its recipient, leaf set and hop count
     * already set.
     */
    public boolean recordReciept(PingMsg p) throws RemoteException;
}
