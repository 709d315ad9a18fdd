/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.result;

import java.util.Vector;

/** Result of a readdir: the entries in insertion order. */
public class ReaddirRes {
  private final Vector<Entry> entries;

  public ReaddirRes(Vector<Entry> entries) {
    this.entries = entries;
  }

  public Vector<Entry> getEntries() {
    return entries;
  }
}
