/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.sec;

import java.io.Serializable;

/** The user and group an operation runs as. */
public class Authinfo implements Serializable {
  private final int uid;
  private final int gid;

  public Authinfo() {
    this(0, 0);
  }

  public Authinfo(int uid, int gid) {
    this.uid = uid;
    this.gid = gid;
  }
}
