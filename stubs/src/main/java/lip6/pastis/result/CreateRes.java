/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.result;

import lip6.pastis.Handle;

/** Result of a create: the new handle. */
public class CreateRes {
  private final Handle handle;

  public CreateRes(Handle handle) {
    this.handle = handle;
  }

  public Handle getHandle() {
    return handle;
  }
}
