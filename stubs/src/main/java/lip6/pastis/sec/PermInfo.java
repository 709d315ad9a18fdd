/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.sec;

import java.io.Serializable;

/** Mode bits and owner of a file or directory. */
public class PermInfo implements Serializable {
  private int mode;
  private Authinfo owner;

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setAuthinfo(Authinfo owner) {
    this.owner = owner;
  }
}
