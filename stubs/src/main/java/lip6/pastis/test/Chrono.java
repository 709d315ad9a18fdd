/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.test;

import java.util.Locale;

/** A few numbered stopwatches. */
public class Chrono {
  private final long[] start = new long[8];

  /** Starts (or restarts) the given timer now. */
  public void setStart(int timer) {
    start[timer] = System.nanoTime();
  }

  /** Seconds since the timer was started, with 3 decimals. */
  public String getElapsedStr(int timer) {
    return String.format(Locale.ROOT, "%.3f", (System.nanoTime() - start[timer]) / 1e9);
  }
}
