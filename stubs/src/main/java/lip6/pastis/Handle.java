/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis;

import java.io.Serializable;

import rice.p2p.commonapi.Id;

/** Names a file or directory by the PAST id of its inode block. */
public class Handle implements Serializable {
  /** The id of the inode block. */
  final Id id;

  Handle(Id id) {
    this.id = id;
  }

  public String toString() {
    return "Handle" + id;
  }
}
