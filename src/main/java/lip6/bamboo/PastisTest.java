/*
 * Runs a Pastis-level test. It brings up the overlay with PAST-configured nodes, waits for them
 * and stabilizes the network, then runs one AAB pass against the local node and idles.
 */
package lip6.bamboo;

import java.util.Date;

import org.apache.log4j.Logger;

import rice.p2p.past.PastImpl;

public class PastisTest extends TestBase {

    static Logger log  = Logger.getLogger(PastisTest.class);

    static final int MAX_METHOD_TIME = new Integer(System.getProperty("LIP6.maxMethodTime")).intValue();

    PastImpl pastApp;

    Date startTime;

    public PastisTest(ControllerImpl controller) {

	super(controller);
    }

    /**
     * Test driver.  Initializes the network, runs the AAB test
     * on the local node, then idles forever.
     */
    public void runTest() {

	log.info("Beginning Pastis-level test at " + new Date());

	try {
	    log.debug("Go to initialize network");
	    // If network setup throws, the test logs the error and returns without running AAB.
	    controller.initNetwork(new PastNodeConfigurator());
	    log.debug("network initialized");
	} catch (Exception e) {
	    log.error("Error initializing network: " + e);
	    return;
	}
		
	controller.waitForNodes();
	controller.stabilizeNetwork();

	startTime = new Date();

	AAB test = new AAB(controller.getLocalNode());
	log.info("Beginning AAB");
	test.run();
	log.info("Test complete; loop");
	// Keeps the test thread alive after AAB finishes. Interrupted sleeps are ignored, so this
	// method never returns on its own.
	while (true) {
	    try {
		Thread.sleep(10*1000);
	    } catch (Exception e) {
	    }
	}
    }
}
