/*
 * Runs a simulation controller. It reads a properties file, starts its own Pastry node with a PAST
 * instance, waits for the configured number of simulation hosts to register over RMI, then asks
 * those hosts in round-robin order to start the configured number of nodes. Hosts call back
 * through the Controller methods as nodes start, become ready or fail, and nodeStore keeps the
 * shared record of active nodes and their hosts. Each new node bootstraps from the address of a
 * randomly picked active node, or from the local base port while none is active. Joins are
 * throttled by a semaphore that registerNodeReady refills and widens as the network grows, and
 * churnNode replaces a random node with a new one. main binds the controller under the RMI name
 * controller and then hands control to the test class named in the configuration.
 */
package lip6.bamboo;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import rice.p2p.commonapi.IdFactory;
import rice.p2p.past.PastImpl;
import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.commonapi.PastryIdFactory;
import rice.pastry.dist.DistPastryNode;
import rice.pastry.dist.DistPastryNodeFactory;
import rice.pastry.leafset.LeafSet;
import rice.pastry.standard.IPNodeIdFactory;
import rice.persistence.LRUCache;
import rice.persistence.MemoryStorage;
import rice.persistence.StorageManagerImpl;

/**
 * Exported as a UnicastRemoteObject on construction, so RMI calls from hosts can arrive on other
 * threads while the test thread runs. hosts, concurrentJoinsSem and aabReady are the state those
 * threads share.
 */
public class ControllerImpl extends UnicastRemoteObject implements Controller {

  NodeStore nodeStore;
  /**
   * Registered hosts in arrival order; code here synchronizes on the vector itself, and that lock
   * also guards hostsIdx.
   */
  Vector<SimulationHost> hosts;
  /**
   * Round-robin cursor into hosts. startNewNode wraps it to 0 once it reaches hosts.size(), so
   * with three hosts nodes go to hosts 0, 1, 2, 0, and so on.
   */
  int hostsIdx = 0;
  PastryNodeWrapper ourPastryNode;
  /**
   * Base port, 4747 unless Controller.pastryPortNumber is set. It is used for the node factory and
   * as the bootstrap port while no node is active.
   */
  int portNumber = 4747;
  DistPastryNodeFactory nodeFactory;
  static Logger log = Logger.getLogger(ControllerImpl.class);
  ChurnManager churnManager;
  /**
   * Count of nodes killed by churnNode, used only in its debug log.
   */
  int killCount;
  int nsimhosts;
  Properties config;
  NodeConfigurator configurator;
  /**
   * Read once at class load from the LIP6.maxMethodTime system property, in milliseconds. If the
   * property is missing, parsing throws and the class fails to initialize; calls slower than this
   * value log a timing warning.
   */
  static final int MAX_METHOD_TIME = new Integer(System.getProperty("LIP6.maxMethodTime")).intValue();
  static PastryAPI pastryAPI = PastryAPI.getInstance();

  /**
   * Join throttle that initNetwork creates with one permit. initNetwork takes a permit before each
   * node start and registerNodeReady gives permits back, so registerNodeReady relies on
   * initNetwork having created it.
   */
  Semaphore concurrentJoinsSem;
  /**
   * Number of joins currently allowed at once; registerNodeReady raises it while holding the
   * semaphore's monitor.
   */
  int concurrentJoins;

  /**
   * Set by the aabReady RMI call and polled by waitForAAB on another thread; volatile makes the
   * write visible to that loop.
   */
  volatile boolean aabReady;

  /**
   * Replication factor passed to PastImpl in initNetwork; main sets it from the first command-line
   * argument, otherwise it stays 0.
   */
  public static int rfact;

  /**
   * A properties-loading error is only logged, but Controller.nsimhosts must still parse
   * afterwards or the constructor throws. The churn manager is created with rate 0.0.
   */
  public ControllerImpl() throws RemoteException {
    config = new Properties();
    try (FileInputStream in = new FileInputStream(new File(System.getProperty("LIP6.propertiesFile")))) {
      config.load(in);
    }
    catch (Exception e) {
      log.error("Unable to load configuration properties: " + e);
    }
    nsimhosts = new Integer(config.getProperty("Controller.nsimhosts")).intValue();
    nodeStore = new NodeStore();
    hosts = new Vector<SimulationHost>(nsimhosts);
    configurator = new NodeConfigurator();
    String givenPort = config.getProperty("Controller.pastryPortNumber");
    if (givenPort != null)
      portNumber = new Integer(givenPort).intValue();
    log.info("Using base port number for Pastry nodes of " + portNumber);
    churnManager = new ChurnManager( this, 0.0);
    nodeFactory = DistPastryNodeFactory.getFactory(new IPNodeIdFactory(portNumber), pastryAPI.getProtocol(), portNumber);
  }



  /**
   * Picks the next host in round-robin order, then asks it over RMI to start a node that
   * bootstraps from generateBootISA. A failure in either the address generation or the RMI call is
   * retried once with a fresh address, and a second failure propagates.
   */
  protected void startNewNode() throws Exception {
    Date start = new Date();
    //Find a simulation host to run new node on (round robin)
    SimulationHost nextHost = null;
    // registerHost adds to hosts on RMI threads, so the size check and the index step happen under
    // the same lock.
    synchronized(hosts) {
      if (hosts.size() < 1) {
        throw new Exception("Cannot start new node: no hosts available");
      }
      else {
        if (hostsIdx >= hosts.size())
          hostsIdx = 0;
        nextHost = hosts.elementAt(hostsIdx++);
      }
    }
    if (nextHost == null) {
      log.error("Cannot find a host on which to start a new node.");
      throw new Exception("Cannot start new node: no hosts available");
    }
    if (log.isDebugEnabled())
      log.debug("Will start new node on " + nextHost.getIdentity());
    //Start a new node on the host we found
    //Get the bootstrap handle to use for the new node
    Date generateStart = new Date();
    Date nodeStart = null;
    try {
      InetSocketAddress bootISA = generateBootISA();
      nodeStart = new Date();
      nextHost.startNewNode(bootISA, new Date());
    }
    catch (Exception e) {
      log.error("Error in RMI call to start new node: " + e);
      // If generateBootISA itself threw, nodeStart is still unset; filling it in keeps the timing
      // arithmetic below from dereferencing null.
      if (nodeStart == null)
        nodeStart = new Date();
      //One more try; a second failure is thrown to the caller
      try {
        // The retry asks for a fresh bootstrap address.
        nextHost.startNewNode(generateBootISA(), new Date());
      }
      catch (Exception e2) {
        log.error("Second error in RMI call to start new node; giving up: " + e2);
        throw e2;
      }
    }
    Date done = new Date();
    long elapsed_time = done.getTime() - start.getTime(); 
    // Example: with MAX_METHOD_TIME at 1000, a call taking 1300 ms logs how much of that went to
    // address generation and how much to the start call.
    if (elapsed_time > MAX_METHOD_TIME)
      log.warn("starting a new node took " + elapsed_time + " ms" + " with " + (nodeStart.getTime() - generateStart.getTime()) + " ms for BSH generation and " + (done.getTime() - nodeStart.getTime()) + " ms for start call.");

  }
  
  /**
   * Replaces one random active node. It picks the node's Id, finds its host, unregisters it, has
   * the host kill it, then starts a new node on the next host in round-robin order. Each failure
   * before the unregister releases the picked Id and throws.
   */
  public void churnNode() throws Exception {
    Date start = new Date();
    if (nodeStore.getNumActiveNodes() < 1) {
      throw new Exception("Cannot churn node: no nodes running");
    }
    Id idToChurn = null;
    try {
      idToChurn = nodeStore.pickRandomNodeId();
    }
    catch (Exception e) {
      nodeStore.releaseNodeId(idToChurn);
      log.error("Erorr picking random node ID to churn: " + e);
      throw e;
    }
    if (idToChurn == null) {
      nodeStore.releaseNodeId(idToChurn);
      log.error("pickRandomNodeId gave a null node ID to churn");
      throw new Exception("pickRandomNodeId gave a null node ID to churn");
    }
    SimulationHost host = null;
    try {
      host = nodeStore.getHostForNodeId(idToChurn);
    }
    catch (Exception e) {
      nodeStore.releaseNodeId(idToChurn);
      log.error("Error getting host for node ID " + idToChurn + ": " + e);
      throw e;
    }
    if (host == null) {
      nodeStore.releaseNodeId(idToChurn);
      log.error("Cannot find a simulation host for " + idToChurn);
      throw new Exception("Cannot find a simulation host for " + idToChurn);
    }
    //Unregister the node before killing it
    try {
      nodeStore.unregisterNode(idToChurn);
    }
    catch (Exception e) {
      log.error("Error unregistering node: " + e);
      // A failed unregister ends the churn step without throwing. The node is neither killed nor
      // replaced, and its Id is released.
      nodeStore.releaseNodeId(idToChurn);
      return;
    }
    //Generate a bootstrap address; the result is not used
    Date bshStart = new Date();
    generateBootISA();
    Date killStarted = new Date();
    host.killNode(idToChurn);
    killCount++;
    log.debug("Killed node " + idToChurn + " for churn (" + killCount + " killed so far)");
    Date newNodeStarted = new Date();
    // A failure starting the replacement propagates after the kill has already happened.
    startNewNode();
    Date done = new Date();
    long elapsed_time = done.getTime() - start.getTime(); 
    long bshTime = killStarted.getTime() - bshStart.getTime();
    long killTime = newNodeStarted.getTime() - killStarted.getTime();
    long startTime = done.getTime() - newNodeStarted.getTime();
    if (elapsed_time > MAX_METHOD_TIME)
      log.warn("churning a node took " + elapsed_time + " ms with " + killTime + " ms for kill, " + bshTime + " ms for new BSH, and " + startTime + " ms for start.");
  }

  
  public void setChurnRate(double r) {
    churnManager.setRate(r);
  }

  /**
   * Reads Controller.nnodes on each call and lets the churn manager derive the rate from that node
   * count and the median session time.
   */
  public void setChurnRateForLifetime(int medianSessionTime) {
    int nnodes = new Integer(config.getProperty("Controller.nnodes")).intValue();
    churnManager.setRateForLifetime(nnodes, medianSessionTime);
  }

  public double getChurnRate() {
    return churnManager.getRate();
  }

  public Id pickRandomNodeId() throws Exception {
    return nodeStore.pickRandomNodeId();
  }


  public void releaseNodeId(Id id) {
    nodeStore.releaseNodeId(id);
  }

  public SimulationHost getHostForNodeId(Id id) throws Exception {
    return nodeStore.getHostForNodeId(id);
  }

  /**
   * Loads the class named by Controller.testClass, builds it and calls its runTest on the current
   * thread. Each loading, lookup or construction failure is logged and the method returns without
   * running a test; a class that is not a TestBase fails the cast inside the same try and ends the
   * same way.
   */
  public void runTest() {
    Class testClass = null;
    String className = config.getProperty("Controller.testClass");
    try {
      testClass = Class.forName(className);
    }
    catch (Exception e) {
      log.error("Error loading test class " + className + ": " + e);
      return;
    }
    //The test class must have a constructor taking a ControllerImpl
    Class[] args = {ControllerImpl.class};
    Constructor testCtor = null;
    try {
      // getConstructor finds only public constructors, so a non-public one also lands in this
      // catch.
      testCtor = testClass.getConstructor(args);
    }
    catch (Exception e) {
      log.error("Unable to find a constructor for " + className + " taking a ControllerImpl as the sole argument");
      return;
    }
    TestBase test = null;
    try {
      test = (TestBase) testCtor.newInstance(this);
    }
    catch (Exception e) {
      log.error("Error instantiating test class " + className + ": " + e);
      return;
    }
    test.runTest();
  }

  /**
   * Returns the external address of a randomly picked active node, looked up through that node's
   * simulation host, for a new node to bootstrap from. Every exit after the pick, normal or
   * failing, calls releaseNodeId on the picked Id.
   */
  protected InetSocketAddress generateBootISA() throws Exception {
    Date start = new Date();
    //Special-case for empty network: bootstrap off the local base port
    if (nodeStore.getNumActiveNodes() < 1) {
      return new InetSocketAddress("127.0.0.1", portNumber);
    }
    //Pick a random Id to contact
    Id toUse = null;
    Date pickStart = new Date();
    try {
      toUse = nodeStore.pickRandomNodeId();
    }
    catch (Exception e) {
      nodeStore.releaseNodeId(toUse);
      log.error("Error getting random node ID in generateBootstrapHandle: " + e);
      throw e;
    }
    if (toUse == null) {
      nodeStore.releaseNodeId(toUse);
      //This shouldn't happen, but we'll check anyway
      log.error("pickRandomNodeId returned a null ID for bootstrap handle generation");
      throw new Exception("Got null ID for bootstrap handle");
    }
    //Find that ID's simulation host
    SimulationHost host = null;
    Date findHostStart = new Date();
    try {
      host = nodeStore.getHostForNodeId(toUse);
    }
    catch (Exception e) {
      nodeStore.releaseNodeId(toUse);
      log.error("Cannot get host for node ID " + toUse + " in generateBoostrapHandle: " + e);
      throw e;
    }
    if (host == null) {
      nodeStore.releaseNodeId(toUse);
      throw new Exception("No host found for node ID " + toUse);
    }
    //Get the selected node's external handle
    Date getHandleStart = new Date();
    InetSocketAddress bootISA = null;
    try {
      bootISA = host.getNodeISA(toUse);
    }
    catch (Exception e) {
      nodeStore.releaseNodeId(toUse);
      throw e;
    }
    if (bootISA == null) {
      nodeStore.releaseNodeId(toUse);
      log.error("Got null handle for ID " + toUse + " while generating bootstrap handle.");
      throw new Exception("Got null handle for ID " + toUse + " while generating bootstrap handle.");
    }
    nodeStore.releaseNodeId(toUse);
    Date done = new Date();
    long elapsed_time = done.getTime() - start.getTime(); 
    long pickTime = findHostStart.getTime() - pickStart.getTime();
    long findHostTime = getHandleStart.getTime() - findHostStart.getTime();
    long getHandleTime = done.getTime() - getHandleStart.getTime();
    if (elapsed_time > MAX_METHOD_TIME)
      log.warn("generateBootstrapHandle took " + elapsed_time + " ms with " + pickTime + " ms to pick node ID, " + findHostTime + " to find the simhost, and " + getHandleTime + " to get the BSH.");
    return bootISA;
  }

  
  /**
   * Polls isReady every 100 ms and ignores interrupts. It throws once waittime milliseconds have
   * passed since the call began.
   */
  protected void waitUntilReady(PastryNode node, int waittime) throws Exception {
    Date start = new Date();
    while (!node.isReady()) {
      try {
        Thread.sleep(100);
      }
      catch (InterruptedException IE) {}
      if ( ((new Date()).getTime() - start.getTime()) >= waittime) {
        log.error("PastryNode wait timer expired (" + waittime + " ms).");
        throw new Exception("PastryNode wait timer expired");
      }
    }
  }

  /**
   * Blocks with no timeout, checking the host count every 5 seconds under the hosts lock, until
   * nsimhosts hosts have registered; interrupts are ignored.
   */
  public void waitForSimulationHosts() {
    log.debug("Waiting for " + nsimhosts + " simulation hosts.");
    int nhosts;
    synchronized(hosts) {
      nhosts = hosts.size();
    }
    while (nhosts < nsimhosts) {
      try {
        Thread.sleep(5000);
      }
      catch (InterruptedException IE) {}
      synchronized(hosts) {
        nhosts = hosts.size();
      }
    }
    log.debug(nsimhosts + " simulation hosts registered.");
  }

  /**
   * Polls every second until nodeStore reports Controller.nnodes active nodes. An interrupt or any
   * other exception ends the wait early, and the closing log is still written.
   */
  public void waitForNodes() {
    log.debug("waiting for last nodes to join");
    int nnodes = new Integer(config.getProperty("Controller.nnodes")).intValue();
    try {
    while (nodeStore.getNumActiveNodes() < nnodes)
      Thread.sleep(1000);
    }
    catch (Exception e) {}
    log.debug("all nodes joined");
  }

  public Id getClosestNode(Id targetId) throws Exception {
    return nodeStore.getClosestNode(targetId);
  }

  public int getNodesBetween(Id root, Id actual) throws Exception {
    return nodeStore.getNodesBetween(root, actual);
  }

  double computeLeafSetAccuracy(NodeId owner, LeafSet realSet) {
    return nodeStore.computeLeafSetAccuracy(owner, realSet);
  }

  //RMI interface methods
  public void registerNodeStart(Id id, SimulationHost host) throws java.rmi.RemoteException {
    Date start = new Date();
    try {
      // Called by a host as a node begins joining; nodeStore records it with its host and the
      // time. A failure reaches the host as a RemoteException carrying only the message.
      nodeStore.registerNodeStart(id, host, new Date());
    }
    catch (Exception e) {
      log.error("Error registering node start: " + e);
      throw new java.rmi.RemoteException(e.getMessage());
    }
    long elapsed_time = (new Date()).getTime() - start.getTime(); 
    if (elapsed_time > MAX_METHOD_TIME)
      log.warn("Registering a new node took " + elapsed_time + " ms.");
    if (log.isDebugEnabled())
      log.debug("Registered new node " + id + " on " + host.getIdentity());
  }

  /**
   * Called by a host once a node has joined. The node is recorded first so that the active count
   * includes it. Then one permit is returned for the finished join, and the throttle widens to
   * active/5 + 1. Example: at 10 active nodes the width becomes 3, so with a previous width of 1
   * two extra permits are released; at 14 active nodes it stays 3.
   */
  public void registerNodeReady(Id id) throws java.rmi.RemoteException {
    try {
      nodeStore.registerNodeReady(id, new Date());
      concurrentJoinsSem.release();
      //Allow more concurrent joins as the network grows
      synchronized(concurrentJoinsSem) {
        int newConcurrentJoins = nodeStore.getNumActiveNodes()/5+1;
        if (newConcurrentJoins > concurrentJoins) {
          concurrentJoinsSem.release(newConcurrentJoins - concurrentJoins);
          concurrentJoins = newConcurrentJoins;
        }
      }
    }
    catch (Exception e) {
      log.error("Unable to register node " + id + " as ready: " + e);
      throw new java.rmi.RemoteException(e.getMessage());
    }
    if (log.isDebugEnabled())
      log.debug("Registered node " + id + " ready (total=" + nodeStore.getNumActiveNodes() + ")");
  }

  //Called for nodes that failed to start; starts a replacement node
  public void unregisterNode(Id id) throws java.rmi.RemoteException {
    Date start = new Date();
    SimulationHost host = null;
    try {
      // A failed host lookup is only logged, so the unregister and the replacement attempt below
      // still go ahead.
      host = getHostForNodeId(id);
    }
    catch (Exception e) {
      log.error("Error getting host responsible for failed node " + id + ": " + e);
    }
    try {
      // Unlike the lookup, a failure here reaches the caller and no replacement is started.
      nodeStore.unregisterNode(id);
    }
    catch (Exception e) {
      log.error("Unable to unregister node " + id + ": " + e);
      throw new java.rmi.RemoteException(e.getMessage());
    }
    //Start a new node to replace this one
    Date newNodeStart = new Date();
    try {
      // The replacement goes to the host nodeStore gave for the failed Id, and any failure is only
      // logged. No permit is taken from concurrentJoinsSem for it.
      host.startNewNode(generateBootISA(), new Date());
    }
    catch (Exception e) {
      log.error("Error in RMI call to start new node: " + e);
    }
    Date done = new Date();
    long elapsed_time = done.getTime() - start.getTime(); 
    long newNodeTime  = done.getTime() - newNodeStart.getTime();
    if (elapsed_time > MAX_METHOD_TIME)
      log.warn("Registering node death took " + elapsed_time + " ms " +
          "with  " + newNodeTime + " for node start.");
    log.debug("Registered death (failed to start) of node "+id+" now have " + nodeStore.getNumActiveNodes() + " active nodes and " + nodeStore.getNumJoiningNodes() + " joining nodes (total " + (nodeStore.getNumActiveNodes() + nodeStore.getNumJoiningNodes()) + ").");
  }

  /**
   * Adds a host under the hosts lock and rejects a duplicate with a RemoteException, so each host
   * appears once in the round robin. It returns whichever configurator the field holds at call
   * time, which initNetwork may replace.
   */
  public NodeConfigurator registerHost(SimulationHost host) throws java.rmi.RemoteException {
    Date start = new Date();
    int nhosts = 0;
    synchronized(hosts) {
      if (hosts.contains(host) || !hosts.add(host)) 
        throw new java.rmi.RemoteException("Host " + host + " already registered.");
      nhosts = hosts.size();
    }
    long elapsed_time = (new Date()).getTime() - start.getTime(); 
    if (elapsed_time > MAX_METHOD_TIME)
      log.warn("Registering host took " + elapsed_time + " ms.");
    log.debug("Registered host " + host.getIdentity() + "; now have " + nhosts + " hosts.");
    return configurator;
  }


  //Wait for the simulation hosts, then start the configured number of nodes
  public void initNetwork(NodeConfigurator configurator) throws Exception {
    // A null argument keeps the configurator made in the constructor.
    if (configurator != null)
      this.configurator = configurator;
    int nnodes = new Integer(config.getProperty("Controller.nnodes")).intValue();
    try {
      // The controller's own node starts first; the first host node bootstraps from it.
      PastryNode node = nodeFactory.newNode(nodeFactory.getNodeHandle(generateBootISA()));
      IdFactory idFactory = new PastryIdFactory();
      int cacheSize = new Integer(config.getProperty("Past.cacheSize")).intValue();
      // Attaches a PAST instance with replication factor rfact, storing objects in memory behind
      // an LRU cache sized by Past.cacheSize.
      new PastImpl(node, new StorageManagerImpl(idFactory, new MemoryStorage(idFactory), new LRUCache(new MemoryStorage(idFactory), cacheSize)), rfact, "");
      // Allows 900000 ms, that is 15 minutes, for the controller's node to report ready before
      // initialization fails.
      waitUntilReady(node, 900000);
      ourPastryNode = new PastryNodeWrapper((DistPastryNode) node, nodeFactory);
      this.configurator.configureNode(ourPastryNode);
      waitForSimulationHosts();
      log.info("Adding " + nnodes + " random nodes");
      // The throttle starts with one join in flight. Each acquire below blocks until
      // registerNodeReady hands back a permit, so early nodes join one at a time and later ones in
      // growing batches.
      concurrentJoins = 1;
      concurrentJoinsSem = new Semaphore(1);
      for (int i=0; i<nnodes; i++) {
        concurrentJoinsSem.acquire();
        startNewNode();
      }
      log.info("All nodes started");
    }
    catch (Exception e) {
      log.error("Error initializing network: " + e);
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Sleeps for Controller.stabilizeTime seconds, converted to milliseconds; an interrupt is logged
   * and ends the wait early.
   */
  public void stabilizeNetwork() {
    int stabilizeTime = new Integer(config.getProperty("Controller.stabilizeTime")).intValue();
    log.info("Will wait for " + stabilizeTime + " seconds for network stabilization - beginning at " + new Date());
    try { Thread.sleep(stabilizeTime*1000); }
    catch (InterruptedException ie) {
      log.error("Interrupted while waiting for network to stabilize: " + ie);
    }
  }

  /**
   * Sets the churn rate from the configured node count and median session time, in place of the
   * 0.0 rate given in the constructor.
   */
  public void initChurn() {
    int medianSessionTime = new Integer(config.getProperty("Controller.medianSessionTime")).intValue();
    int nnodes = new Integer(config.getProperty("Controller.nnodes")).intValue();
    churnManager.setRateForLifetime(nnodes, medianSessionTime);
  }



  
  public PastryNodeWrapper getLocalNode() {
    return ourPastryNode;
  }

  public void aabReady() throws RemoteException {
    log.info("AAB is now ready");
    aabReady = true;
  }

  /**
   * Sleeps in 100 ms steps, with no timeout, until the aabReady RMI call sets the flag.
   */
  public void waitForAAB() {
    log.info("Waiting for AAB to signal join...");
    while (!aabReady) {
      try { Thread.sleep(100); } catch (Exception e) {}
    }
  }

  /**
   * Startup order is logging, security manager, replication factor, controller construction, RMI
   * binding, then the test. The process exits with 1 if construction fails and with 0 once the
   * test returns.
   */
  public static void main(String[] args) {
    //Set up Log4j logging
    PropertyConfigurator.configure("log4j.properties");
    //Install the RMI security manager
    if (System.getSecurityManager() == null) {
      log.debug("Installing new RMI security manager");
      System.setSecurityManager(new RMISecurityManager());
    }
    else
      log.debug("Using default system security manager");
    //Set the replication factor
    try {
      if (args.length >= 1) {
        // A non-numeric argument is reported on stderr and rfact stays 0.
        rfact = new Integer(args[0]).intValue();
        log.info("Using replication factor of " + rfact);
      }
    }
    catch (Exception e) {
      System.err.println("Error setting replication factor: " + e);
    }

    //Instantiate an instance of the controller
    ControllerImpl controller = null;
    try {
      controller = new ControllerImpl();
    }
    catch (Exception E) {
      log.error("Error starting controller: " + E);
      System.exit(1);
    }
    //Bind the controller to an RMI name
    try {
      // Binds at the address pastryAPI reports; a binding failure is only logged, and the test
      // still runs.
      Naming.rebind("//" + pastryAPI.getBoundAddress().getHostAddress() + "/controller", controller);
    }
    catch (Exception E) {
      log.error("Error binding controller to RMI name: " + E.getMessage());
      E.printStackTrace();
    }
    controller.runTest();
    // The explicit exit ends the process even though the exported RMI object would otherwise keep
    // the JVM alive.
    System.exit(0);
  }

}
