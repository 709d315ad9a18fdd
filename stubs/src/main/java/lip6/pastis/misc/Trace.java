/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.misc;

/** Prints trace and error lines. */
public class Trace {
  /** Prints msg on standard output. */
  public static void p(String msg) {
    System.out.println(msg);
  }

  /** Prints msg as an error of the given level on standard error. */
  public static void i(int level, String msg) {
    System.err.println("error(" + level + "): " + msg);
  }
}
