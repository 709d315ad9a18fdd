/*
 * Turns each Poisson event into an update of a random key in the PAST test; a failure is logged
 * and does not stop later events, and a slow call gets a warning.
 */
package lip6.bamboo;

import java.util.Date;

import org.apache.log4j.Logger;

public class PastChurnManager extends PoissonProcess {

  PastTest test;
  static Logger log = Logger.getLogger(PastChurnManager.class);
  /**
   * Read once at class load; a missing or non-numeric property makes new Integer throw, so the
   * class fails to initialize.
   */
  static final int MAX_METHOD_TIME = new Integer(
    System.getProperty("LIP6.maxMethodTime")).intValue ();

  public PastChurnManager(PastTest test, double rate) {
    super(rate);
    this.test = test;
  }

  /**
   * Updates a random key, warning if the update takes longer than
   * MAX_METHOD_TIME.
   */
  public synchronized void doEvent () {
    Date start = new Date();
    try {
      test.updateRandomKey();
    } catch (Exception e) {
      log.error("Error churning key: " + e);
      e.printStackTrace ();
    }
    long elapsed_time = new Date().getTime() - start.getTime();
    if (elapsed_time > MAX_METHOD_TIME) {
      log.warn("executeChurn took " + elapsed_time + " ms.");
    }
  }
}
