/*
 * Collects, for each ping ID, a histogram of miss counts by distance, and prints merged histograms
 * in windows of consecutive ping IDs. registerPing creates a ping's empty map, recordMiss adds to
 * it, and the timer-driven run checks whether every ID in the current window is registered before
 * printing that window and moving on. Every method locks on pings, so timer and caller threads
 * never touch the maps at the same time.
 */
package lip6.bamboo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

class MissDistanceManager extends TimerTask {

  static Logger log = Logger.getLogger(MissDistanceManager.class);
  /**
   * Size of each window of consecutive ping IDs.
   */
  static final int ping_window_sz = 10;
  /**
   * Timer period in milliseconds; the first check also waits this long.
   */
  static final int histogram_check_freq = 30 * 1000;

  Map<Integer, Map<Integer,Integer>> pings = new HashMap<Integer, Map<Integer,Integer>>();
  Timer histoTimer;
  /**
   * Inclusive upper ping ID of the current window; starting at 10 makes the first window IDs 1 to
   * 10.
   */
  int ping_window_high = ping_window_sz;

  MissDistanceManager () {
    // A non-daemon timer thread keeps running until cancelled, and this instance is its only task,
    // so a given manager can be scheduled just once.
    histoTimer = new Timer(false);
    histoTimer.schedule(this, histogram_check_freq,
      histogram_check_freq);
  }

  // prints the histogram once every ping of the current window is registered
  public void run() {
    synchronized (pings) {
      Iterator<Integer> pingIds = pings.keySet().iterator();
      int npings = 0;
      // With ping_window_high = 10 this gives 1, so the window covers 1 to 10 inclusive.
      int ping_window_low = ping_window_high - ping_window_sz + 1;
      log.debug("Doing periodic check for window " + ping_window_low + " to " +
        ping_window_high);
      while (pingIds.hasNext()) {
        Integer pingId = pingIds.next();
        if ((pingId.intValue() >= ping_window_low) &&
          (pingId.intValue() <= ping_window_high)) npings++;
      }
      assert npings <= ping_window_sz : "npings > ping_window_sz";
      // Printing waits until all ten IDs are registered; IDs outside the window are not counted.
      if (npings == ping_window_sz) {
        log.debug("Printing histo since have " + npings + " npings.");
        printHistogram(ping_window_low, ping_window_high);
        // Moves the window forward, for example from 1..10 to 11..20.
        ping_window_high += ping_window_sz;
      }
    }
  }

  /**
   * Registering an ID that already exists keeps its map and counts.
   */
  void registerPing(int pingId) {
    synchronized (pings) {
      Map<Integer,Integer> pingMap = pings.get(new Integer(pingId));
      if (pingMap == null) {
        pingMap = new HashMap<Integer,Integer>();
        pings.put(new Integer(pingId), pingMap);
      }
    }
  }

  /**
   * registerPing must come first: for an unknown ID the miss is logged and dropped.
   */
  void recordMiss(int pingId, int distance) {
    Integer bucket;
    synchronized (pings) {
      Map<Integer,Integer> pingMap = pings.get(new Integer(pingId));
      if (pingMap == null) {
        log.error("Attempt to record miss for unknown ping " + pingId);
        return;
      }
      // Recording distance 2 twice for one ping leaves that ping's map at {2=2}.
      bucket = pingMap.get(new Integer(distance));
      if (bucket == null) {
        bucket = new Integer(1);
        log.debug("Putting first entry in bucket " + distance + " for ping ID " + pingId);
      } else {
        bucket = new Integer(bucket.intValue() + 1);
        log.debug("Adding new miss to bucket " + distance + " for ping " +
          pingId + "; now have " + bucket.intValue() + " misses.");
      }
      pingMap.put(new Integer(distance), bucket);
    }
  }

  /**
   * Sums each distance's misses over the pings in range: ping 1 {2=3} and ping 2 {2=1, 4=1} give
   * {2=4, 4=1}.
   */
  public void printHistogram(int minId, int maxId) {
    synchronized (pings) {
      Map<Integer,Integer> globalMap = new HashMap<Integer,Integer>();
      Iterator<Integer> pingIds = pings.keySet().iterator();

      // build global map
      log.debug("Generating histogram for pings " + minId + " to " + maxId + 
        "; keyset has " + pings.keySet().size() + " keys.");
      while (pingIds.hasNext()) {
        Integer pingId = pingIds.next();

        // if pingID outside range, skip
        if ((pingId.intValue() < minId) ||
          (pingId.intValue() > maxId)) {
          log.debug("Skipping out-of-range ping " + pingId);
          continue;
        }
        
        Map<Integer,Integer> pingMap = pings.get(pingId);
        assert (pingMap != null) : "null pingMap";
        Iterator<Integer> distances = pingMap.keySet().iterator();
        while (distances.hasNext()) {
          Integer distance = distances.next();
          Integer bucket = globalMap.get(distance);
          Integer nmisses;
  
          nmisses = pingMap.get(distance);
          log.debug("Ping " + pingId + " had " + nmisses + " at distance " + distance);

          if (bucket == null) {
            log.debug("Allocating new histo bucket for d = " + distance);
            bucket = new Integer(nmisses.intValue());
          } else {
            log.debug("Using existing histo bucket for d = " + distance);
            bucket = new Integer(bucket.intValue() + nmisses.intValue());
          }
          globalMap.put(distance, bucket);
        }
      }
      log.debug("Done scanning pings keys for pings " + minId + " to " + maxId);

      // print histogram
      Iterator<Integer> distances = globalMap.keySet().iterator();
      // Distances are logged in HashMap order, not sorted.
      while (distances.hasNext()) {
        Integer distance = distances.next();
        Integer nmisses = globalMap.get(distance);
        log.info("Histogram for pings " + minId + " to " + maxId +
          " distance " + distance + " had " +
          nmisses + " misses.");
      }
      log.debug("Done outputting for pings " + minId + " to " + maxId);
    }
  }
}
