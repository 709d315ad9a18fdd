/*
 * Remote interface through which simulation hosts register with the controller, report each node's
 * start, readiness or failure, and signal that AAB is ready.
 */
package lip6.bamboo;

import java.rmi.Remote;
import java.rmi.RemoteException;

import rice.pastry.Id;

public interface Controller extends Remote {
  public void registerNodeStart(Id id, SimulationHost host) throws RemoteException;
  public void registerNodeReady(Id id) throws RemoteException;
  public void unregisterNode(Id id) throws RemoteException;
  public NodeConfigurator registerHost(SimulationHost host) throws RemoteException;
  public void aabReady() throws RemoteException;
}
