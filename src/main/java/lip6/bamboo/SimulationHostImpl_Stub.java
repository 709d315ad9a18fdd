/*
 * Client-side proxy for a remote SimulationHost: each interface method packs its arguments into an
 * Object array, passes them through the inherited RemoteRef to the server object, and casts the
 * returned Object back to the declared type. The static block resolves all seven Method handles
 * once, when the class loads, and every call supplies one of them together with a fixed long that
 * identifies the operation to the RemoteRef. Primitive values are boxed on the way out (the int in
 * sendPing) and unboxed on return (getNumNodes). Every method uses the same exception pattern:
 * runtime exceptions and RemoteException pass through unchanged, and any other checked exception
 * is wrapped in UnexpectedException, because the interface declares only RemoteException.
 */
package lip6.bamboo;

public final class SimulationHostImpl_Stub
    extends java.rmi.server.RemoteStub
    implements SimulationHost, java.rmi.Remote
{
    /**
     * Fixed value, so a stub serialized in one JVM can be deserialized in another that has this
     * same class.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Each handle is looked up on the SimulationHost interface in the static block and passed to
     * invoke, so the RemoteRef knows which remote method to run.
     */
    private static java.lang.reflect.Method $method_getIdentity_0;
    private static java.lang.reflect.Method $method_getNodeHandle_1;
    private static java.lang.reflect.Method $method_getNodeISA_2;
    private static java.lang.reflect.Method $method_getNumNodes_3;
    private static java.lang.reflect.Method $method_killNode_4;
    private static java.lang.reflect.Method $method_sendPing_5;
    private static java.lang.reflect.Method $method_startNewNode_6;
    
    static {
	// Each lookup lists the exact parameter types; if the interface has no matching signature, the
	// lookup throws and class initialization fails.
	try {
	    $method_getIdentity_0 = lip6.bamboo.SimulationHost.class.getMethod("getIdentity", new java.lang.Class[] {});
	    $method_getNodeHandle_1 = lip6.bamboo.SimulationHost.class.getMethod("getNodeHandle", new java.lang.Class[] {rice.pastry.Id.class});
	    $method_getNodeISA_2 = lip6.bamboo.SimulationHost.class.getMethod("getNodeISA", new java.lang.Class[] {rice.pastry.Id.class});
	    $method_getNumNodes_3 = lip6.bamboo.SimulationHost.class.getMethod("getNumNodes", new java.lang.Class[] {});
	    $method_killNode_4 = lip6.bamboo.SimulationHost.class.getMethod("killNode", new java.lang.Class[] {rice.pastry.Id.class});
	    $method_sendPing_5 = lip6.bamboo.SimulationHost.class.getMethod("sendPing", new java.lang.Class[] {rice.pastry.Id.class, rice.pastry.Id.class, java.lang.Integer.TYPE, lip6.bamboo.PingManager.class});
	    $method_startNewNode_6 = lip6.bamboo.SimulationHost.class.getMethod("startNewNode", new java.lang.Class[] {java.net.InetSocketAddress.class, java.util.Date.class});
	} catch (java.lang.NoSuchMethodException e) {
	    // A static initializer cannot throw a checked exception, so the failure becomes an Error
	    // and the stub class cannot be used.
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }
    
    // constructors
    public SimulationHostImpl_Stub(java.rmi.server.RemoteRef ref) {
	// The RemoteRef is stored by RemoteStub as the protected ref field that every method below
	// calls invoke on.
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of getIdentity()
    public java.lang.String getIdentity()
	throws java.rmi.RemoteException
    {
	try {
	    // The argument array is null because getIdentity takes no parameters; the long is the
	    // operation number that RemoteRef.invoke expects for this method.
	    Object $result = ref.invoke(this, $method_getIdentity_0, null, 768889772730644668L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    // Reached only for a checked exception other than RemoteException; wrapping it keeps the
	    // method within its declared throws clause.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getNodeHandle(Id)
    public rice.pastry.NodeHandle getNodeHandle(rice.pastry.Id $param_Id_1)
	throws java.rmi.RemoteException
    {
	try {
	    // The single Id argument travels in a one-element Object array, in the same order as the
	    // parameter types given to getMethod.
	    Object $result =
		ref.invoke(this, $method_getNodeHandle_1, new java.lang.Object[] {
		    $param_Id_1 }, -6534592702089617234L);
	    return ((rice.pastry.NodeHandle) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getNodeISA(Id)
    public java.net.InetSocketAddress getNodeISA(rice.pastry.Id $param_Id_1)
	throws java.rmi.RemoteException
    {
	try {
	    Object $result =
		ref.invoke(this, $method_getNodeISA_2, new java.lang.Object[] {
		    $param_Id_1 }, 5633078587415272517L);
	    return ((java.net.InetSocketAddress) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getNumNodes()
    public int getNumNodes()
	throws java.rmi.RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getNumNodes_3, null, -5895001775981378682L);
	    // The remote int arrives boxed as an Integer, and intValue unboxes it for the primitive
	    // return type.
	    return ((java.lang.Integer) $result).intValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of killNode(Id)
    public void killNode(rice.pastry.Id $param_Id_1)
	throws java.rmi.RemoteException
    {
	try {
	    // The result of invoke is discarded because killNode returns void.
	    ref.invoke(this, $method_killNode_4, new java.lang.Object[] { $param_Id_1 },
		       1945974784982410210L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of sendPing(Id, Id, int, PingManager)
    public void sendPing(rice.pastry.Id $param_Id_1, rice.pastry.Id $param_Id_2,
			 int $param_int_3, lip6.bamboo.PingManager $param_PingManager_4)
	throws java.rmi.RemoteException
    {
	try {
	    // The int is boxed into an Integer because the argument array holds only Objects; argument
	    // order must match the Class array used in the static block.
	    ref.invoke(this, $method_sendPing_5, new java.lang.Object[] {
		$param_Id_1, $param_Id_2, new java.lang.Integer($param_int_3),
		$param_PingManager_4 }, 8577154152200522823L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of startNewNode(InetSocketAddress, Date)
    public void startNewNode(java.net.InetSocketAddress $param_InetSocketAddress_1,
			     java.util.Date $param_Date_2)
	throws java.rmi.RemoteException
    {
	try {
	    // Both arguments go in declaration order; like the other void methods, any failure
	    // surfaces only as an exception.
	    ref.invoke(this, $method_startNewNode_6, new java.lang.Object[] {
		$param_InetSocketAddress_1, $param_Date_2 }, -547511424798961350L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
