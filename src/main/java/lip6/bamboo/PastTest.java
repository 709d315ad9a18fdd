package lip6.bamboo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

import rice.p2p.commonapi.Id;
import rice.p2p.past.PastImpl;

/**
 * Drives a PAST-level test: it inserts a set of mutable keys, then looks one up every 15 seconds
 * while a churn manager updates them.
 */
public class PastTest extends TestBase {

    static Logger log  = Logger.getLogger(PastTest.class);

    /**
     * Read once at class load; if LIP6.maxMethodTime is missing or not an integer, class
     * initialization fails.
     */
    static final int MAX_METHOD_TIME = new Integer(System.getProperty("LIP6.maxMethodTime")).intValue();

    // structures for tracking ids of keys that have been created, so we can lookup
    // or update them randomly.
    CountDownLatch randomKeysCreated;
    /**
     * Guarded by synchronizing on the map itself. The register callbacks and the lookup and update
     * methods all take this lock.
     */
    Map<Id, KeyInfo> randomKeys = new HashMap<Id,KeyInfo>();

    Random random = new Random();

    PastImpl pastApp;

    Date startTime;

    public PastTest(ControllerImpl controller) {

	super(controller);
    }

    /**
     * Test driver.  Inserts N mutable random keys, and 
     * initializes various functions to modify them
     */
    public void runTest() {

	log.info("Beginning PAST-level test at " + new Date());

	int nkeys = new Integer(config.getProperty("PastTest.nkeys")).intValue();
	double keyChurnRate = new Double(config.getProperty("PastTest.keyChurnRate")).doubleValue();

	try {
	    log.debug("Go to initialize network");
	    controller.initNetwork(new PastNodeConfigurator());
	    log.debug("network initialized");
	} catch (Exception e) {
	    log.error("Error initializing network: " + e);
	    return;
	}
		
	controller.waitForNodes();
	controller.stabilizeNetwork();

	PastryNodeWrapper localNode = controller.getLocalNode();
	if (localNode == null) {
	    log.error("Cannot create random keys: no local node on controller.");
	    return;
	}
	// The cast assumes the "PAST" application was registered as a PastImpl.
	pastApp = (PastImpl) localNode.getApplication("PAST");
	if (pastApp == null) {
	    log.error("Cannot create random keys: local node does not have PAST");
	    return;
	}

	try {
	    createRandomKeys(nkeys);
	} catch (Exception e) {
	    log.error("Error creating random keys: " + e);
	}
		
	new PastChurnManager(this, keyChurnRate);
	log.info("Established PAST churn rate of " + keyChurnRate + " events/sec");

	startTime = new Date();
	try {
	    while (true) {
		lookupRandomKey();
		Thread.sleep(15*1000);
	    }
	} catch (Exception e) {
	    log.error("Error lookup up random key: " +e);
	    e.printStackTrace();
	    return;
	}
    }


    /**
     * create N random keys
     *
     * @param nkeys The number of keys to create
     *
     */
    void createRandomKeys(int nkeys) throws Exception {
	
	// Each completed insert counts the latch down once in registerRandomKeyCreated. The await
	// below blocks until all nkeys inserts have reported.
	randomKeysCreated = new CountDownLatch(nkeys);

	Date start = new Date();
	while (nkeys-- > 0) {
	    // Post-decrement gives versions counting down; with nkeys = 3 the blocks get versions 2, 1
	    // and 0.
	    ModifiableTestPastBlock TPB = new ModifiableTestPastBlock(randomIdFactory.generateNodeId(), nkeys);
	    // The entry must exist before the insert is issued, because the completion callback looks
	    // it up by id.
	    synchronized (randomKeys) {
		KeyInfo k = new KeyInfo(TPB.getValue());
		randomKeys.put(TPB.getId(), k);
	    }
	    pastApp.insert(TPB, new RandomKeyCreateContinuation(this, TPB.getId()));
	}
	log.debug("Waiting for keys to be created");
	randomKeysCreated.await();

	long elapsed = ((new Date()).getTime() - start.getTime());
	log.debug("Keys have been created -- took " + elapsed + " ms.");
    }

    /**
     *  select a random key from the keyset and issue a lookup 
     *  for that key
     */
    public void lookupRandomKey() throws Exception {
	Id key = null;
	synchronized (randomKeys) {
	    if (randomKeys.size() < 1) {
		log.error("Cannot lookup random key: no keys available");
		throw new Exception("No keys available");
	    }
	    // Only keys not marked busy are chosen, so a key with an outstanding lookup or insert is
	    // not picked again.
	    Object[] keys = randomKeys.keySet().toArray();
	    // search for a non-busy key
	    do {
		int idx = random.nextInt(keys.length);
		key = (Id) keys[idx];
		// a busy key lets the lock go for a while, so its callback can mark it free
		if (randomKeys.get(key).isBusy())
		    randomKeys.wait(10);
	    } while (randomKeys.get(key).isBusy());
	    randomKeys.get(key).markBusy();
	    log.debug("Issuing lookup for key: " + key);
	    // The expected version is read while the lock is held, before any update of this key can
	    // bump it.
	    pastApp.lookup(key, new LookupKeyContinuation(this, key, (randomKeys.get(key)).getVersion(), startTime));
	}
	log.debug("Exiting LRK");
    }

    /**
     * update the value of a random key (randomly chosen)
     * by inserting a new version.  We use the key as the tuple,
     * and the version number as the value
     */
    public void updateRandomKey() throws Exception{
	Id key = null;
	synchronized (randomKeys) {
	    if (randomKeys.size() < 1) {
		log.error("Cannot update random key: no keys available");
		throw new Exception("No keys available");
	    }
	    Object[] keys = randomKeys.keySet().toArray();

	    // search for a non-busy key
	    do {
		int idx = random.nextInt(keys.length);
		key = (Id) keys[idx];
		// a busy key lets the lock go for a while, so its callback can mark it free
		if (randomKeys.get(key).isBusy())
		    randomKeys.wait(10);
	    } while (randomKeys.get(key).isBusy());
	    randomKeys.get(key).markBusy();
	    Integer version = randomKeys.get(key).getVersion(); 	    
	    
	    // The block reuses the existing id, so this insert replaces the key's value with version +
	    // 1. The local record is bumped before the insert is issued.
	    ModifiableTestPastBlock TPB = new ModifiableTestPastBlock(key, version.intValue()+1);
	    randomKeys.get(key).setVersion(new Integer(version.intValue()+1));
	    pastApp.insert(TPB, new RandomKeyUpdateContinuation(this, key));
	    log.debug("Updated key " + key + " to value " + (version.intValue()+1));
	}
    }

    /**
     * record the creation of a random key by counting down the
     * random key creation count latch.
     *
     * @param key
     */
    public void registerRandomKeyCreated(Id key) {
	synchronized (randomKeys) {
	    randomKeys.get(key).markFree();
	}
	// counted down once the key is free, so createRandomKeys returns with every key free
	randomKeysCreated.countDown();
	log.debug("Registered creation of random key: " + key);
    }

    /**
     * Called when an update insert completes; it frees the key for the next lookup or update.
     */
    public void registerRandomKeyUpdated(Id key) {
	synchronized (randomKeys) {
	    randomKeys.get(key).markFree();
	}
    }
    
    public void registerRandomKeyLookedUp(Id key) {
	synchronized (randomKeys) {
	    randomKeys.get(key).markFree();
	}
    }
}
