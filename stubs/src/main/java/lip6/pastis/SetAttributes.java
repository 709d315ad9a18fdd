/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis;

import java.io.Serializable;
import java.util.Date;

import lip6.pastis.sec.PermInfo;

/** Attributes of a file or directory, kept in its inode block. */
public class SetAttributes implements Serializable {
  private Date atime;
  private Date mtime;
  private PermInfo perm;
  private long size;

  public void setAtime(Date atime) {
    this.atime = atime;
  }

  public void setMtime(Date mtime) {
    this.mtime = mtime;
  }

  public void setPermInfo(PermInfo perm) {
    this.perm = perm;
  }

  public void setSize(long size) {
    this.size = size;
  }

  /** Size in bytes (0 for directories). */
  public long getSize() {
    return size;
  }
}
