/*
 * Launches overlay pings as the events of a Poisson process. Each doEvent numbers a ping and
 * queues a PingSender on a fixed pool of five threads, and the sender calls PastryTest.sendPing
 * with the configured sender count and timeout. Both steps log a warning when they exceed the
 * maxMethodTime property.
 */
package lip6.bamboo;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Launches a series of pings through the controller.  Inter-ping times
 * are Poisson-distributed.
 */

public class PastryPingLauncher extends PoissonProcess {

    PastryTest test;
    double rate;
    int nhosts;
    int pingTimeout;
    Random random;
    Integer pingId;
    Properties config;
    ExecutorService pingService;

    // do up to this many concurrent pings
    static final int poolThreads = 5;

    /**
     * Read once when the class loads, so a missing or non-integer property makes class
     * initialization fail.
     */
    static final int MAX_METHOD_TIME = new Integer(System.getProperty("LIP6.maxMethodTime")).intValue();

    static Logger log = Logger.getLogger(PastryPingLauncher.class);

    public PastryPingLauncher(PastryTest test, double rate, int nhosts) {

	super(rate);
	this.test = test;
	this.nhosts = nhosts;
	random = new Random();
	pingId = new Integer(0);
	pingService = Executors.newFixedThreadPool(poolThreads);

	// get necessary configuration values
	config = new Properties();
	// A load failure is only logged, which leaves config empty.
	try (FileInputStream in = new FileInputStream(new File(System.getProperty("LIP6.propertiesFile")))) {
	    config.load(in);
	} catch (Exception e) {
	    log.error("Unable to load configuration properties: " + e);
	}

	// get ping timeout, converting from seconds to ms
	pingTimeout =new Integer(config.getProperty("PingLauncher.pingTimeout")).intValue() * 1000;
    }

    public void doEvent() {
	Date start = new Date();
	
	// assign a pingID
	Integer thisId = null;
	synchronized (pingId) {
	    // copy the id, as pingService.execute 
	    // may not run immediately
	    thisId = new Integer(pingId.intValue());
	    // increment the ping
	    pingId = new Integer(pingId.intValue() + 1);
	}

	// At most five pings run at once, and further senders wait in the executor queue, so doEvent
	// returns quickly.
	pingService.execute(new PingSender(thisId, nhosts, pingTimeout));

	long elapsed_time = new Date().getTime() - start.getTime();
	if (elapsed_time > MAX_METHOD_TIME) 
	    log.warn("executePing took " + elapsed_time + " ms.");
    } 

    class PingSender implements Runnable {

	Integer pingId;
	int nhosts;
	int pingTimeout;
	Date start;

	PingSender(Integer pingId, int nhosts, int pingTimeout) {
	    this.pingId = pingId;
	    this.nhosts = nhosts;
	    this.pingTimeout = pingTimeout;
	    // start is taken when the sender is created, so the elapsed time in run includes the time
	    // spent waiting in the pool queue.
	    start = new Date();
	}

	public void run() {
	    Date start2 = new Date();
	    try {
		test.sendPing(pingId, nhosts, pingTimeout);
	    } catch (Exception e) {
		log.error("Error sending ping: " + e);
		e.printStackTrace();
	    }
	    // For example, a sender created at 0 ms, started at 400 ms and finished at 1500 ms reports
	    // 1500 ms in total with a queue time of 400 ms.
	    long elapsed_time = new Date().getTime() - start.getTime();
	    if (elapsed_time > MAX_METHOD_TIME) 
		log.warn("PingSender.run took " + elapsed_time + " ms with queue time of " +
			 (start2.getTime() - start.getTime()) + " ms.");
	}

    }
}
