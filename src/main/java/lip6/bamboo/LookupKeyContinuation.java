package lip6.bamboo;

import java.util.Date;

import org.apache.log4j.Logger;

import rice.Continuation;
import rice.p2p.commonapi.Id;

/**
 * Responds to Continuation when a result is returned from a
 * PAST lookup operation.
 */
class LookupKeyContinuation implements Continuation {

  static Logger log = Logger.getLogger(LookupKeyContinuation.class);

  // The test driver which coordinates the lookups
  PastTest test;
  // The expected value of the object to be fetched.
  int expected;
  // The key to query for
  Id key;
  // The start time for this lookup operation
  Date startTime;

  /**
   * Sets up a new lookup continuation expecting the specified value
   * and including the specified Id.
   */
  LookupKeyContinuation(PastTest test, Id key, Integer expected, Date startTime) {
    super();
    this.key = key;
    // Unboxing expected throws NullPointerException if null is passed.
    this.expected = expected;
    this.test = test;
    this.startTime = startTime;
    log.debug("Created new Lookup continuation for " + key +
      " expecting " + expected);
  }

  /**
   * Called when the lookup request returns. Evaluates results and
   * prints appropriate output.
   *
   * @param  result  the result returned from PAST. Expected to be of
   *                 type TestPastBlock
   */
  public void receiveResult(Object result) {
    
    // A null result is only logged. The key is not registered as looked up.
    if (result == null) {
      log.info("Got null result for key: " + key);
      return;
    }
  
    // Any value at or above the expected one counts as a match, so a newer version also satisfies
    // the lookup. The cast throws ClassCastException for any other result type.
    boolean matches = ((TestPastBlock)result).getValue() >= expected;
    // Elapsed milliseconds since the lookup started, e.g. a start of 1000 and a current time of
    // 1250 give T = 250.
    long finish_time = new Date().getTime() - startTime.getTime();

    if (matches) {
      log.info("T = " + finish_time + " Got expected result for key: " +
        ((TestPastBlock)result).getId());
    } else {
      log.info("T = " + finish_time +
        "Did not get expected result for key: " +
        ((TestPastBlock)result).getId() + ". Wanted " + 
        expected + " or better got " + 
        ((TestPastBlock)result).getValue());
    }

    test.registerRandomKeyLookedUp(key);
  }

  /**
   * Prints the exception associated with a failed PAST operation.
   */
  public void receiveException(Exception e) {
    // Failed lookups are only logged. registerRandomKeyLookedUp is not called for them.
    log.info("LookupKeyContinuation got exception: " + e);
  }
}
