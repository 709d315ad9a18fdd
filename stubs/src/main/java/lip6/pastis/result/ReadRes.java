/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.result;

import lip6.pastis.block.DataBlock;

/** Result of a read: the bytes read and whether they reach the end of the file. */
public class ReadRes {
  private final DataBlock data;
  private final boolean eof;

  public ReadRes(DataBlock data, boolean eof) {
    this.data = data;
    this.eof = eof;
  }

  public DataBlock getDataBlock() {
    return data;
  }

  public boolean eof() {
    return eof;
  }
}
