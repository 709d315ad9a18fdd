/*
 * Runs doEvent at random moments forming a Poisson process of rate events per second. Each gap is
 * drawn from an exponential distribution, and each firing schedules the next gap on a non-daemon
 * Timer before running doEvent. A rate of zero ends the chain, and setRate restarts it on a fresh
 * Timer.
 */
package lip6.bamboo;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public abstract class PoissonProcess {
    double rate;
    Random random;
    Timer poissonTimer;
    static Logger log = Logger.getLogger(PoissonProcess.class);

    /** Max wallclock time on processEvent */
    static final int MAX_METHOD_TIME = new Integer(System.getProperty("LIP6.maxMethodTime")).intValue();

    public PoissonProcess(double rate) {
	this.rate = rate;
	random = new Random();
	poissonTimer = new Timer(false);
        scheduleNextEvent();
    }

    /**
     * Scheduling first means each gap is timed from the start of this event, not its end.
     */
    public void processEvent() {
        Date start = new Date();
 	scheduleNextEvent();
	doEvent();
        long elapsed_time = new Date().getTime() - start.getTime();
        if(elapsed_time > MAX_METHOD_TIME) {
            log.warn("processEvent took " + elapsed_time + " ms.");
        }
    }

    public abstract void doEvent();

    public double getRate() {
	return rate;
    }

    public void setRate(double newRate) {
        rate = newRate;
	poissonTimer.cancel();
	poissonTimer = new Timer(false);
	if(newRate > 0.0) {
	    scheduleNextEvent();
        }
    }

    protected void scheduleNextEvent() {
	if(rate == 0.0) {
	    return;
        }
	long nexttime = getInterEventTime();
        log.info("Scheduling next churn event for " + nexttime + " milliseconds from now.");
	poissonTimer.schedule(new TimerHelper(this), nexttime);
    }

    /**
     * Inverse-transform sampling with a mean of 1000/rate ms: for rate 2 and x = 0.5, -1000 *
     * ln(0.5) / 2 is about 346.6, so 347 ms.
     */
    protected long getInterEventTime() {
	double x = random.nextDouble();
	return Math.round(-1000.0 *
			  (Math.log(x) / rate));
    }

    class TimerHelper extends TimerTask {
	PoissonProcess p;

	TimerHelper(PoissonProcess p) {
	    this.p = p;
	}

	@Override
	public void run() {
	    p.processEvent();
	}
    }
}
