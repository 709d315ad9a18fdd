/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.util.pastry;

/** Clock of the local node. */
public class LocalNode {
  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
