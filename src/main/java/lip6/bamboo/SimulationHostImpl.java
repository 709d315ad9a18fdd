/*
 * Remote host agent that starts, kills and reports on Pastry nodes for a controller reached over
 * RMI. The constructor loads properties, builds the node factories on the configured base port,
 * then looks up the controller and registers with it, receiving the NodeConfigurator used for new
 * nodes. startNewNode only queues a NodeStarter on a three-thread pool. That task creates a node
 * with a PAST store, waits until it is ready and configures it; only then does it add the node to
 * localNodes and report it ready. localNodes is shared by the pool threads and the RMI calls, so
 * each access to it locks on the map.
 */
package lip6.bamboo;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import rice.p2p.commonapi.IdFactory;
import rice.p2p.past.PastImpl;
import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.commonapi.PastryIdFactory;
import rice.pastry.dist.DistNodeHandle;
import rice.pastry.dist.DistPastryNode;
import rice.pastry.dist.DistPastryNodeFactory;
import rice.pastry.standard.IPNodeIdFactory;
import rice.persistence.LRUCache;
import rice.persistence.MemoryStorage;
import rice.persistence.StorageManager;
import rice.persistence.StorageManagerImpl;

/**
 * SimulationHostImpl implements the API for remotely controlling a single host in
 * a simulation.
 *
 */
public class SimulationHostImpl extends UnicastRemoteObject
    implements SimulationHost {
    /**
     * NodeStarter parses Past.cacheSize from here for every node, so that key must be present.
     */
    Properties config;

    int portNumber = 4747;
    NodeIdFactory idFactory;
    DistPastryNodeFactory nodeFactory;
    /**
     * Holds only nodes that finished configuration, keyed by node ID, and is guarded by
     * synchronizing on the map itself.
     */
    Map<Id, PastryNodeWrapper> localNodes; 
    /**
     * Remote stub obtained from Naming.lookup in the constructor.
     */
    Controller controller;
    /**
     * Returned by registerHost and applied to each node after it becomes ready.
     */
    NodeConfigurator configurator;

    static Logger log = Logger.getLogger(SimulationHostImpl.class);

    /** Max wallclock time on methods involving messages */
    static final int MAX_METHOD_TIME = new Integer(System.getProperty("LIP6.maxMethodTime")).intValue();

    /**
     * Shared singleton used for the protocol, the network emulation setup, the bound address and
     * killing failed nodes.
     */
    static PastryAPI pastryAPI = PastryAPI.getInstance();

    ExecutorService nodeStartService;
    /**
     * Caps how many NodeStarter tasks run at once; further startNewNode requests wait in the
     * pool's queue.
     */
    static final int poolThreads = 3;

    public SimulationHostImpl(String controllerURL) throws RemoteException {
	super();
	config = new Properties();
	    // If the property is unset or the file cannot be read, the error is only logged and config
	    // stays empty.
	    try (FileInputStream in = new FileInputStream(new File(System.getProperty("LIP6.propertiesFile")))) {
		config.load(in);
	    } catch(Exception e) {
		log.error("Unable to load configuration properties: " + e);
	    }

            // A missing file or key keeps the default 4747, but a non-numeric value throws
            // NumberFormatException out of the constructor.
            String givenPort = config.getProperty("SimulationHost.pastryPortNumber");
            if(givenPort != null) {
              portNumber = new Integer(givenPort).intValue();
            }
            log.info("Using base port number for Pastry nodes of " + portNumber);

	// Both factories share the same base port and must exist before any NodeStarter runs.
	idFactory = new IPNodeIdFactory(portNumber);
	nodeFactory = DistPastryNodeFactory.getFactory(idFactory, pastryAPI.getProtocol(), portNumber);
	localNodes = new HashMap<Id, PastryNodeWrapper>();
	try {
	    // A failed lookup or registration is thrown out of the constructor.
	    controller = (Controller) Naming.lookup(controllerURL);
	} catch(Exception e) {
	    log.error("Error binding controller reference: " + e);
	    throw new RemoteException("Error binding controller reference", e);
	}

	try {
	    configurator = controller.registerHost(this);
	} catch(RemoteException RE) {
	    log.error("Error registering with controller: " + RE);
	    throw RE;
	}
        nodeStartService = Executors.newFixedThreadPool(poolThreads);
    }

    /**
     * Start a single new node on this host.
     *
     * @param bootISA The address of the Pastry bootstrap node which should be used to join.
     */
    public void startNewNode(InetSocketAddress bootISA, Date callTime) {
        Date start = new Date();

        // callTime is supplied by the caller, so this delay covers transit and queuing before the
        // call arrived, plus any gap between the caller's clock and this one.
        if(start.getTime() - callTime.getTime() > MAX_METHOD_TIME) {
            log.warn("Received startNewNode request--submitting to nodeStartService " +
                 " delay from call was " + ((new Date()).getTime() - callTime.getTime()) + " ms.");
        } else {
            log.debug("Received startNewNode request--submitting to nodeStartService " +
                 " delay from call was " + ((new Date()).getTime() - callTime.getTime()) + " ms.");        
        }
        // Returns as soon as the task is queued; the join, readiness wait and configuration all
        // happen later on a pool thread, and their outcome reaches the controller only through the
        // registration calls.
        nodeStartService.execute(new NodeStarter(bootISA));
        log.debug("submit to nodeStartService complete.");

        long elapsed_time = new Date().getTime() - start.getTime();
        if(elapsed_time > MAX_METHOD_TIME) {
            log.warn("startNewNode call (thread start) took " + elapsed_time + " ms.");
        }
    }

    /**
     * Kill the given node on this host.
     */
    public void killNode(Id id) throws RemoteException {
        Date start = new Date();
	PastryNodeWrapper toKill = null;
	synchronized(localNodes) {
	    // Removing under the lock and killing outside it keeps other lookups from waiting on the
	    // kill; a second kill of the same ID finds nothing and throws.
	    toKill = localNodes.remove(id);
	}
	if(toKill == null) {
	    log.error("Cannot find node " + id + " to kill.");
	    throw new RemoteException("no node present with ID " + id);
	}
	toKill.kill();
        long elapsed_time = new Date().getTime() - start.getTime();
        if(elapsed_time > MAX_METHOD_TIME) {
            log.warn("killNode call took " + elapsed_time + " ms.");
        }
    }

    /**
     * @return The number of nodes currently running on this host
     */
    public int getNumNodes() {
	int size;
	synchronized(localNodes) {
	    size = localNodes.size();
	}
	return size;
    }

    /**
     * @return The NodeHandle for the running Pastry node with the given ID.
     */
    public NodeHandle getNodeHandle(Id id) throws RemoteException {
      PastryNodeWrapper node;
      synchronized(localNodes) {
	// Nodes still starting are not in the map yet, so their IDs are rejected here too.
	node = localNodes.get(id);
	if(node == null) {
	  throw new RemoteException("Node ID unknown: " + id);
	}
        return node.getLocalHandle();
      }
    }

    /**
     * @return The Internet Socket Address of the running Pastry node with the given ID.
     */
    public InetSocketAddress getNodeISA(Id id) throws RemoteException {
      PastryNodeWrapper node = null;

      synchronized(localNodes) {
	node = localNodes.get(id);
	if(node == null) {
	  throw new RemoteException("Node ID unknown: " + id);
	}
      }

      // Only the lookup is locked; the address is read from the node's local handle after the lock
      // is released.
      return ((DistNodeHandle) node.getNode().getLocalHandle()).getAddress();
    }


    /**
     * Instructs the node with the given sender id to send a ping message to another node.
     *
     *
     * @param sender The sender id.
     * @param dest The destination id.
     */
    public void sendPing(Id sender, Id dest, int pingId, PingManager pm) throws RemoteException {
        Date start = new Date();
      PastryNodeWrapper node;
      synchronized(localNodes) {
	// The lock covers only the lookup, and the ping is sent outside it.
	node = localNodes.get(sender);
      }
      if(node == null) {
	log.error("Cannot find sender node ID: " + sender);
	throw new RemoteException("Cannot find sender node ID: " + sender);
      }
      // Applications are looked up by name, and a node without one under this name is rejected
      // with a RemoteException.
      PingApp app = (PingApp) node.getApplication("PingApp");
      if(app == null) {
	  log.error("no PingApp found for sender ID " + sender);
	  throw new RemoteException("Cannot find PingApp for sender " + sender);
      }
      app.pingNode(dest, pingId, pm);
        long elapsed_time = new Date().getTime() - start.getTime();
        if(elapsed_time > MAX_METHOD_TIME) {
            log.warn("sendPing took " + elapsed_time + " ms.");
        }
    }

    /**
     * Waits until the node reports itself ready, checking once a second.
     *
     *
     * @param node The node to wait on.
     * @param waittime Number of milliseconds to wait.
     */
    private void waitUntilReady(PastryNode node, int waittime) throws Exception {
	Date start = new Date();

	// A node that is ready at the first check returns at once. Otherwise the wait proceeds in
	// one-second sleeps and the limit is checked only after each sleep, so the wait can exceed
	// waittime by up to a second; interrupts are swallowed and the loop continues.
	while(!node.isReady()) {
	    try {
		Thread.sleep(1000);
	    } catch(InterruptedException IE) {
	    }
	    if((new Date()).getTime() - start.getTime() >= waittime) {
		log.error("PastryNode wait timer expired (" + waittime + " ms).");
		throw new Exception("PastryNode wait timer expired");
	    }
	}
    }

    public String getIdentity() throws RemoteException {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            // Combines this machine's host name with the address the Pastry layer is bound to.
            return addr.getHostName() + " / " + pastryAPI.getBoundAddress();
        }
        catch (UnknownHostException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Main for running a single client host.  Arguments <controller_url> <source_ip> <logfile_name> <rfact>
     */
    public static void main(String args[]) throws Exception {

	// Exactly four arguments are required; anything else prints usage and exits with status 1.
	if(args.length != 4) {
	    System.err.println("Arguments: controller_url source_ip logfile_name rfact");
	    System.exit(1);
	}

	String controller_url = args[0];
	String source_ip = args[1];
	String logfile_name = args[2];

        try {
            // rfact becomes the PAST replication factor for every node this host starts; a
            // non-integer argument exits the process.
            rfact = new Integer(args[3]).intValue();
            System.out.println("rfact="+rfact);
        } catch (Exception e) {
            System.out.println("error parsing argument 4");
            System.exit(1);
        }

	// configure log system
	PropertyConfigurator.configure("log4j.properties");
	// log4j.properties must define an appender named A4 of type FileAppender; it is pointed at the
	// given file, and activateOptions reopens it there.
	FileAppender appender = (FileAppender) log.getAppender("A4");
	if(appender == null) {
	    System.err.println("Can't find appender A4 for logging");
	    System.exit(1);
	}

	appender.setFile(logfile_name);
	appender.activateOptions();

	if (System.getSecurityManager() == null) {
	    // Installed only when none is present, before the controller is looked up or this host is
	    // exported.
	    System.setSecurityManager(new RMISecurityManager());
	}

	// setup pastry to have correct outgoing ip address
	if(source_ip.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
	    log.info("Using IP for " + source_ip);
	    pastryAPI.initializeNetworkEmulation(source_ip);
	} else {
	    pastryAPI.initializeNetworkEmulation(null);
	    log.info("Using default machine IP");
	}

	try {
	    // The instance is not stored; its constructor exports it and registers it with the
	    // controller, and a failed lookup or registration is only logged before main returns.
	    new SimulationHostImpl(controller_url);
	    log.info("Simulation host up and running");
	} catch(RemoteException RE) {
	    log.error("Error starting Simulation Host: " + RE);
	}

    }

    /**
     * One instance runs on a nodeStartService thread for each startNewNode call.
     */
    class NodeStarter implements Runnable {
        InetSocketAddress bootISA;
        /**
         * 900000 ms is 15 minutes.
         */
        int nodeWaitTime = 900000; // millisecs to wait for node to become ready

        NodeStarter(InetSocketAddress bootISA) {
            this.bootISA = bootISA;
        }

        public void run() {
      Date getNHStart,registerJoinStart,waitStart;
      Date configureStart,localBookkeepStart,registerReadyStart;
      PastryNode newNode = null;
      PastryNodeWrapper nodeWrapper = null;
      NodeHandle bootstrapHandle = null;

      getNHStart = new Date();
      bootstrapHandle = nodeFactory.getNodeHandle(bootISA);
      long nh_time = new Date().getTime() - getNHStart.getTime();
      if(nh_time > MAX_METHOD_TIME) {
          log.warn("Getting bootstrap handle took time = " + nh_time);
      }

      log.debug("Will start node using BSH = " + bootstrapHandle);

      Date start = new Date();
      
      newNode = nodeFactory.newNode(bootstrapHandle);
      // attach a PAST storage application to the new node
      IdFactory idFactory = new PastryIdFactory();
      // Past.cacheSize bounds the LRU cache placed in front of the in-memory store; the local
      // idFactory here shadows the IPNodeIdFactory field and serves PAST keys, not node IDs.
      int cacheSize = new Integer(config.getProperty("Past.cacheSize")).intValue();
      StorageManager manager = new StorageManagerImpl(idFactory,new MemoryStorage(idFactory),new LRUCache(new MemoryStorage(idFactory),cacheSize));
      log.debug("Using replication factor of "+rfact);
      // The PastImpl is not stored here; rfact sets its replication factor and its instance name
      // is empty.
      new PastImpl(newNode,manager,rfact,"");
      nodeWrapper = new PastryNodeWrapper((DistPastryNode)newNode, nodeFactory);

      try {
	  registerJoinStart = new Date();
	  // The controller learns of the node before it is ready, so if any later step in this block
	  // fails, the catch unregisters the node and kills it.
	  controller.registerNodeStart(newNode.getNodeId(), SimulationHostImpl.this);
	  log.debug("Node started with ID " + newNode.getNodeId() + "; waiting until ready");

          waitStart = new Date();
	  waitUntilReady(newNode, nodeWaitTime);
	  log.debug("Node ready; going to configure");
          configureStart = new Date();
	  // Configuration runs only after the node is ready and before it enters localNodes.
	  configurator.configureNode(nodeWrapper);
	  log.debug("Joining of node "+newNode+" took time = " + ((new Date()).getTime() - start.getTime()));
      } catch(Exception e) {
	  // unregister the node since there was a failure
	  try {
	      controller.unregisterNode(newNode.getNodeId());
	      pastryAPI.killNode((DistPastryNode) newNode);
	  } catch(Exception f) {
	      log.error("Error unregistering node that failed starting: " + f);
	  }
	  log.error("Node " + newNode + " failed to become ready within " + nodeWaitTime + " ms: " + e);
	  // Returning here leaves the node out of localNodes, so this host never lists it.
	  return;
      }
      // configuration went fine; register this node with the host
      localBookkeepStart = new Date();
      synchronized(localNodes) {
	  // From here on, killNode, getNodeHandle, getNodeISA and sendPing can find the node.
	  localNodes.put(newNode.getNodeId(), nodeWrapper);
      }

      log.debug("Notifying ready");
      registerReadyStart = new Date();
      try {
	  // Retried once on RemoteException; if both attempts fail, the node stays in localNodes but
	  // the controller has not been told it is ready.
	  controller.registerNodeReady(newNode.getNodeId());
      } catch(RemoteException RE) {
	  log.error("Error registering node " + newNode.getNodeId() + " with controller: " + RE +
		    " -- will try again");
	  try {
	      controller.registerNodeReady(newNode.getNodeId());
	  } catch(RemoteException RE2) {
	      log.error("Failed twice to register " + newNode.getNodeId() + " with controller: " + RE2);
	  }
      }
      log.debug("done creating node");
      Date done = new Date();
      long elapsed_time = done.getTime() - start.getTime();
      // Each phase is the difference between consecutive timestamps; for example, configureStart
      // minus waitStart is the time spent in waitUntilReady.
      if(elapsed_time > MAX_METHOD_TIME) {
          log.warn("NodeStarter took " + elapsed_time + " ms with "
                   + (registerJoinStart.getTime() - start.getTime()) + " ms "
                   + " for newNode call, " + (waitStart.getTime() - registerJoinStart.getTime()) + " ms for registerNodeStart call, "
                   + (configureStart.getTime() - waitStart.getTime()) + " ms for waitUntilReady, "
                   + (localBookkeepStart.getTime() - configureStart.getTime()) + " ms for node configuration, "
                   + (registerReadyStart.getTime() - localBookkeepStart.getTime()) + " ms for local bookkeeping, and "
                   + (done.getTime() - registerReadyStart.getTime()) + " ms for registering node ready.");
      }

        }
    }
    /**
     * Set once in main before the host is created, and read by every NodeStarter.
     */
    private static int rfact;
}
