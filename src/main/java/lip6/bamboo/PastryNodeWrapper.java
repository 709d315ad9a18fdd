package lip6.bamboo;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import rice.pastry.NodeHandle;
import rice.pastry.dist.DistNodeHandle;
import rice.pastry.dist.DistPastryNode;
import rice.pastry.dist.DistPastryNodeFactory;

/**
 * Pairs a Pastry node with its handle factory and a name-to-application registry that the
 * controller reads.
 */
class PastryNodeWrapper {

    // reference to the pastry node
    DistPastryNode pn;
    // reference to the factory for NodeHandles
    DistPastryNodeFactory factory;
    // map of app names to app objects to give access
    // to applications from the controller
    Map<String, Object> applications;

    static Logger log = Logger.getLogger(PastryNodeWrapper.class);

    /**
     * Shared by all wrappers. The first constructor loads it once from the file named in
     * LIP6.propertiesFile.
     */
    static Properties config;

    /**
     * Null if the API class cannot be resolved; kill depends on it.
     */
    static PastryAPI pastryAPI = PastryAPI.getInstance();

    public PastryNodeWrapper(DistPastryNode pn, DistPastryNodeFactory factory) {

	this.pn = pn;
	this.factory = factory;
	applications = new HashMap<String,Object>();

	// Locking on the class keeps two wrappers built at once from both loading the file. If loading
	// fails, config stays empty and is not loaded again.
	synchronized (PastryNodeWrapper.class) {
	    if (config == null) {
		config = new Properties();
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("LIP6.propertiesFile")))) {
		    config.load(in);
		} catch (Exception e) {
		    log.error("Unable to load configuration properties: " + e);
		}
	    }
	}
    }

    public DistPastryNode getNode() {
	return pn;
    }

    public void kill() {
	pastryAPI.killNode(pn);
    }

    /**
     * Get a local node handle for this host.  If the properties file
     * indicates that DummyNet is enabled, we change the host part of the
     * nodehandle to use the correct network prefix for DummyNet.
     *
     * @return A NodeHandle for this host with the correct destination address.
     */

    public NodeHandle getLocalHandle() {

	// extract the current IP address from the node handle
	DistNodeHandle handle = (DistNodeHandle) pn.getLocalHandle();
	// Only the host part is rewritten below; the port is kept as is.
	String currentAddr = handle.getAddress().getAddress().getHostAddress();
	int currentPort = handle.getAddress().getPort();

	// see if we need to remap to DummyNet router addresses 
	if (new Boolean(config.getProperty("DummyNet.enabled")).booleanValue()) {
	    // if so, then construct the new address by concatenating the
	    // DummyNet prefix with the last quad of the original address

	    // retrieve the network prefix
	    String newNet = config.getProperty("DummyNet.networkPrefix");

	    // pattern-match ending quad from current IP
	    Matcher ipMatcher = Pattern.compile("\\.[0-9]+$").matcher(currentAddr);
	    ipMatcher.find();
	    String lastQuad = null;
	    try {
		// With no match, group throws IllegalStateException; it is logged and lastQuad stays null.
		lastQuad = ipMatcher.group();
		if (lastQuad == null)
		    throw new Exception("regexp returned null group");
	    } catch (Exception e) {
		log.error("Cannot find last quad of IP " + currentAddr + ": " + e);
	    }

	    // concatenate prefix and last quad and use that
	    // as the new currentAddress.
	    
	    log.debug("Rewriting handle address from  " + currentAddr + " to " + newNet + lastQuad);
	    currentAddr = newNet + lastQuad;
	}

	// build a new socketAddress to pass to the NodeHandle constructor
	InetSocketAddress handleAddr = null;
	try {
	    handleAddr = new InetSocketAddress(InetAddress.getByName(currentAddr), currentPort);
	} catch (Exception e) {
	    log.error("Error creating InetSocketAddr for " + currentAddr + ":" + currentPort + "; exception: " + e);
	}
	
	// handleAddr is still null here if the address could not be resolved.
	DistNodeHandle h = (DistNodeHandle) factory.getNodeHandle(handleAddr);
	return h;
    }

    public void registerApplication(String name, Object app) {

	// Registering again under the same name replaces the earlier application.
	applications.put(name, app);
    }

    public Object getApplication(String name) {

	return applications.get(name);
    }
}
