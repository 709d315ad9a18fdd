/*
 * Client-side RMI proxy for Controller. Each method forwards its arguments through the RemoteRef
 * given at construction, naming the target by a Method object resolved once in the static
 * initializer and by a fixed long method hash. RuntimeException and RemoteException from the call
 * pass through unchanged. Any other checked exception is wrapped in UnexpectedException, since the
 * interface methods declare only RemoteException.
 */
package lip6.bamboo;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import rice.pastry.Id;

/**
 * Hand-written RMI stub for ControllerImpl.
 */
public final class ControllerImpl_Stub
  extends RemoteStub
  implements Controller, Remote {

  /**
   * A fixed serialization version, so stub instances sent between JVMs deserialize against this
   * class.
   */
  private static final long serialVersionUID = 2L;

  private static java.lang.reflect.Method $method_aabReady_0;

  private static java.lang.reflect.Method $method_registerHost_1;

  private static java.lang.reflect.Method $method_registerNodeReady_2;

  private static java.lang.reflect.Method $method_registerNodeStart_3;

  private static java.lang.reflect.Method $method_unregisterNode_4;

  static {
    // Resolves each Controller method by name and parameter types; if any signature no longer
    // matches, class initialization fails with NoSuchMethodError.
    try {
      $method_aabReady_0 = Controller.class.getMethod("aabReady");
      $method_registerHost_1 = Controller.class.getMethod("registerHost", new java.lang.Class[] {SimulationHost.class});
      $method_registerNodeReady_2 = Controller.class.getMethod("registerNodeReady", new java.lang.Class[] {Id.class});
      $method_registerNodeStart_3 = Controller.class.getMethod("registerNodeStart", new java.lang.Class[] {Id.class, SimulationHost.class});
      $method_unregisterNode_4 = Controller.class.getMethod("unregisterNode", new java.lang.Class[] {Id.class});
    } catch (NoSuchMethodException e) {
      throw new NoSuchMethodError(
        "stub class initialization failed");
    }
  }

  /**
   * Wraps the remote reference that every call goes through; RemoteStub keeps it in the ref field
   * used below.
   */
  public ControllerImpl_Stub(RemoteRef ref) {
    super(ref);
  }

  public void aabReady()
    throws RemoteException {
    try {
      // The long argument is the method hash that RemoteRef.invoke sends to select the method on
      // the server, so it must match the server's hash for that signature. aabReady takes no
      // arguments, hence null.
      ref.invoke(this, $method_aabReady_0, null, 6327728472274950529L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException(
        "undeclared checked exception",
        e);
    }
  }

  public NodeConfigurator registerHost(SimulationHost $param_SimulationHost_1)
    throws RemoteException {
    try {
      // The result arrives as an Object and is cast back to NodeConfigurator.
      Object $result = ref.invoke(this, $method_registerHost_1, new java.lang.Object[] {$param_SimulationHost_1}, -5385057393212644444L);
      return ((NodeConfigurator) $result);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException(
        "undeclared checked exception",
        e);
    }
  }

  public void registerNodeReady(Id $param_Id_1)
    throws RemoteException {
    try {
      ref.invoke(this, $method_registerNodeReady_2, new java.lang.Object[] {$param_Id_1}, -2871001945248367354L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException(
        "undeclared checked exception",
        e);
    }
  }

  public void registerNodeStart(
    Id $param_Id_1,
    SimulationHost $param_SimulationHost_2)
    throws RemoteException {
    try {
      // Arguments go in declaration order, matching the parameter types resolved for this Method.
      ref.invoke(this, $method_registerNodeStart_3, new java.lang.Object[] {$param_Id_1, $param_SimulationHost_2}, 7162512922061185048L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException(
        "undeclared checked exception",
        e);
    }
  }

  public void unregisterNode(Id $param_Id_1)
    throws RemoteException {
    try {
      ref.invoke(this, $method_unregisterNode_4, new java.lang.Object[] {$param_Id_1}, -996793091603021561L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException(
        "undeclared checked exception",
        e);
    }
  }

}
