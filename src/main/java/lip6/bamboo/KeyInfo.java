/*
 * Stores a key's version number with a two-state flag; each new record starts BUSY, and
 * markFree/markBusy switch the flag that isFree/isBusy report.
 */
package lip6.bamboo;

class KeyInfo {

  public static final int FREE = 0;
  public static final int BUSY = 1;

  Integer version;
  int status;

  public KeyInfo(Integer version) {
    this.version = version;
    status = BUSY;
  }

  public Integer getVersion() { return version; }
  public void setVersion(Integer v) { version = v; }

  public boolean isBusy () {
    return status == BUSY;
  }

  public boolean isFree () {
    return status == FREE;
  }

  public void markFree () {
    status = FREE;
  }

  public void markBusy () {
    status = BUSY;
  }
}
