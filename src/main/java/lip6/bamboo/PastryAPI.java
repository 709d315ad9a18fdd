/*
 * Chooses the Pastry access layer at runtime. The abstract methods cover the node protocol,
 * shutdown, storage, network emulation and the bound address, and getInstance loads a concrete
 * subclass named by a system property.
 */
package lip6.bamboo;

import java.net.InetAddress;

import org.apache.log4j.Logger;

import rice.p2p.commonapi.IdFactory;
import rice.pastry.dist.DistPastryNode;
import rice.persistence.Cache;
import rice.persistence.Storage;
import rice.persistence.StorageManager;

/**
 * get the correct access methods for the selected API version.
 */

public abstract class PastryAPI {
    protected static Logger log  = Logger.getLogger(PastryAPI.class);

    public abstract int getProtocol();
    public abstract void killNode(DistPastryNode pn);
    public abstract StorageManager getStorage(IdFactory factory, Storage backend, Cache backup);
    public abstract void initializeNetworkEmulation(String local_ip);
    public abstract InetAddress getBoundAddress();

    public static PastryAPI getInstance() {
	String className = System.getProperty("LIP6.pastryAPIClass");
	if (className == null) {
	    log.error("Property LIP6.pastryAPIClass is unspecified--cannot get pastryAPI");
	    return null;
	}
	// Only the simple class name is configured: for example, a value of PastryAPI14 loads
	// lip6.bamboo.PastryAPI14.
	className = "lip6.bamboo." + className;
	Class apiClass = null;
	try {
	    apiClass = Class.forName(className);
	} catch (ClassNotFoundException ce) {
	    log.error("Cannot get class for pastry API class " + className + ": " + ce);
	    return null;
	}
	try {
	    // The subclass needs a public no-argument constructor. Any failure here or above, such as
	    // a missing property or class, is logged and yields null rather than an exception.
	    return (PastryAPI) apiClass.newInstance();
	} catch (Exception e) {
	    log.error("Cannot return a new PastryAPI of type " + className + ": " + e);
	    return null;
	}

    }
}
