package lip6.bamboo;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import rice.pastry.Id;

/**
 * Pastry-level churn test. Pings from several senders are launched through a PastryPingLauncher.
 */
public class PastryTest extends TestBase {

    static Logger log  = Logger.getLogger(PastryTest.class);

    PastryPingLauncher pingLauncher;

    public PastryTest(ControllerImpl controller) {
	
	super(controller);
	int npinghosts = new Integer(config.getProperty("PastryTest.npinghosts")).intValue();
	// The launcher starts at rate 0; setPingRate changes it later.
	pingLauncher = new PastryPingLauncher(this, 0, npinghosts);
    }

    public void runTest() {
	
	log.info("Beginning Pastry-level test at " + new Date());

	// read the configured ping rate
	double pingRate = new Double(config.getProperty("PastryTest.pingRate")).doubleValue();

	try {
	    controller.initNetwork(null);
	} catch (Exception e) {
	    log.error("Error initializing network: " + e);
	    return;
	}
		
	controller.waitForNodes();
	controller.stabilizeNetwork();
	// startTime must be set before doChurnPeriod and sendPing, because they log and measure times
	// relative to it.
	startTime = new Date();
	setPingRate(pingRate);

	// run 20 minutes with 10min MST, then 10 minutes recovery

	doChurnPeriod(10, 20, 10);
    }

    /**
     * given a median session time, run a churn period of churnTime minutes,
     * followed by recoveryTime minutes of no churn for recovery.
     *
     * @param medianSessionTime median session time during the churn period, in minutes
     * @param churnTime length of the churn period, in minutes
     * @param recoveryTime length of the recovery period, in minutes
     */

    public void doChurnPeriod(int medianSessionTime, int churnTime, int recoveryTime) {
	log.info("Setting MST = " + medianSessionTime + "minutes for " + churnTime + " minutes " + 
		 " at T = " + (new Date().getTime() - startTime.getTime()));
	try {
	    // Minutes are converted to seconds, so an MST of 10 becomes 600.
	    controller.setChurnRateForLifetime(medianSessionTime * 60);
	    // Minutes are converted to ms, so 20 minutes is 1,200,000 ms.
	    Thread.sleep(churnTime*60*1000);
	    log.info("Setting no churn for recovery from MST = " + medianSessionTime + 
		     " at T = " + (new Date().getTime() - startTime.getTime()));
	    // Rate 0 stops churn for the recovery period.
	    controller.setChurnRate(0.0);
	    Thread.sleep(recoveryTime*60*1000);
	    log.info("Period of MST = " + medianSessionTime + " complete at T = " + 
		     (new Date().getTime() - startTime.getTime()));
	} catch (Exception e) {
	    log.error("Error occured during churn period with MST = " + medianSessionTime + ": " + e);
	}
    }

    /**
     * send a ping to a randomly-chosen node.  The ping will be sent from
     * nsenders other randomly-chosen nodes so we can get a sense of the
     *  connectivity of the overlay at that time.
     *
     * @param pingId
     * @param nsenders number of distinct senders for the ping
     * @param timeout Timeout value for this ping, in ms
     */

    public void sendPing(int pingId, int nsenders, int timeout) throws Exception {
	
	Date start = new Date();

	// pick target id, build manager object

	Id dest = randomIdFactory.generateNodeId();
	// A set, so each sender is used once. The loop runs until nsenders distinct ids are collected,
	// which needs at least that many nodes.
	Set<Id> senders = new HashSet<Id>();

	// One manager per ping, shared by every sender, collects all of its receipts.
	PingManagerImpl pm = new PingManagerImpl(dest, nsenders, pingId, timeout, 
						 startTime, controller);
	
	// pick distinct random sender IDs
	while (senders.size() < nsenders) {
	    Id sender = null;
	    try {
		sender = controller.pickRandomNodeId();
	    } catch (Exception e) {
		controller.releaseNodeId(sender);
		log.error("Error picking random node ID for sender in sendPing: " + e);
		throw e;
	    }
	    if (sender == null) {
		controller.releaseNodeId(sender);
		log.error("pickRandomNodeId gave null sender ID");
		throw new Exception("pickRandomNodeId gave null sender ID");
	    }
	    // A repeated pick is skipped but still released below.
	    if (senders.add(sender)) {
		SimulationHost host = null;
		try {
		    host = controller.getHostForNodeId(sender);
		} catch (Exception e) {
		    log.error("Error getting host for node " + sender + " while sending ping " + e);
		}
		if (host == null) {
		    controller.releaseNodeId(sender);
		    log.error("Could not find host responsible for sender id " + sender);
		    throw new Exception("cannot find host responsible  for sender id " + sender);
		}
		try {
		    host.sendPing(sender, dest, pingId, pm);
		} catch (Exception e) {
		    controller.releaseNodeId(sender);
		    throw e;
		}
	    } else {
		log.debug("Sender " + sender + " already used for ping " + pingId);
	    }
	    // Every picked id is released, whether it sent the ping or was a duplicate.
	    controller.releaseNodeId(sender);
	}

	long elapsed_time = new Date().getTime() - start.getTime();
	if (elapsed_time > MAX_METHOD_TIME) 
	    log.warn("Pining a node took " + elapsed_time + " ms.");
    }

    public void setPingRate(double r) {
	pingLauncher.setRate(r);
    }
}
