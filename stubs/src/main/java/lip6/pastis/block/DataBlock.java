/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.block;

/** Bytes at an offset of a file, as written or read. */
public class DataBlock {
  private final long offset;
  private final byte[] data;

  public DataBlock(long offset, byte[] data) {
    this.offset = offset;
    this.data = data;
  }

  public long getOffset() {
    return offset;
  }

  public byte[] getData() {
    return data;
  }

  /** Number of bytes held. */
  public int getSize() {
    return data.length;
  }
}
