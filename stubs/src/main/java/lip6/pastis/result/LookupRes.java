/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.result;

import lip6.pastis.Handle;
import lip6.pastis.SetAttributes;

/** Result of a lookup: the handle, type (1 directory, 2 file) and attributes. */
public class LookupRes {
  private final Handle handle;
  private final int type;
  private final SetAttributes attr;

  public LookupRes(Handle handle, int type, SetAttributes attr) {
    this.handle = handle;
    this.type = type;
    this.attr = attr;
  }

  public Handle getHandle() {
    return handle;
  }

  public int getType() {
    return type;
  }

  public SetAttributes getAttr() {
    return attr;
  }
}
