package lip6.bamboo;

import java.net.InetSocketAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

import rice.pastry.Id;
import rice.pastry.NodeHandle;

/**
 * SimulationHost is the API for remotely controlling a single host in
 * a simulation.  These methods are all accessible only by remote
 * communication with a <code>Controller</code> node.
 *
 */
public interface SimulationHost extends Remote {
    /**
     * Start a single new node on this host.
     *
     * @param bootISA The address of the Pastry bootstrap node which should be used to join.
     */
    public void startNewNode(InetSocketAddress bootISA, Date callTime) throws RemoteException;
 
    /**
     * Kill the given node on this host.
     */
    public void killNode(Id id) throws RemoteException;

    /**
     * @return The number of nodes currently running on this host
     */
    public int getNumNodes() throws RemoteException;

    /**
     * @return The NodeHandle for the running Pastry node with the given ID.
     */
    public NodeHandle getNodeHandle(Id id) throws RemoteException;

    /**
     * @return The Internet Socket Address of the running Pastry node with the given ID.
     */
    public InetSocketAddress getNodeISA(Id id) throws RemoteException;

    /**
     * Instructs the node with the given sender id to send a ping message to another node.
     *
     *
     * @param sender The sender id.
     * @param dest The destination id.
     * @param pingId Given id for ping (to record test)
     */
    public void sendPing(Id sender, Id dest, int pingId, PingManager pm) throws RemoteException;

    /**
     * Returns a string identifying the host.
     *
     * @return String identifying the host.
     */
    public String getIdentity() throws RemoteException;
}
