/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.block;

import java.util.LinkedHashMap;

import lip6.pastis.SetAttributes;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;

/** A block kept in PAST: a directory inode, a file inode or a file's data. */
public class Block implements PastContent {
  public static final int DIR = 1, FILE = 2, DATA = 3;

  public final Id id;
  public final int type;
  /** Attributes of an inode (null for data). */
  public SetAttributes attr;
  /** Directory entries, name to child inode id, in insertion order. */
  public final LinkedHashMap<String, Id> entries = new LinkedHashMap<>();
  /** Id of a file's data block. */
  public Id dataId;
  /** Bytes of a data block. */
  public byte[] data = new byte[0];

  /** A block of the given type; dataId names a file's data block. */
  public Block(Id id, int type, SetAttributes attr, Id dataId) {
    this.id = id;
    this.type = type;
    this.attr = attr;
    this.dataId = dataId;
  }

  /** Replaces any stored version: blocks have a single writer. */
  public PastContent checkInsert(Id id, PastContent existingContent) {
    return this;
  }

  public PastContentHandle getHandle(Past local) {
    return new BlockHandle(id, local.getLocalNodeHandle());
  }

  public Id getId() {
    return id;
  }

  public boolean isMutable() {
    return true;
  }

  /** The block id and the node holding it. */
  static class BlockHandle implements PastContentHandle {
    private final Id id;
    private final NodeHandle node;

    BlockHandle(Id id, NodeHandle node) {
      this.id = id;
      this.node = node;
    }

    public Id getId() {
      return id;
    }

    public NodeHandle getNodeHandle() {
      return node;
    }
  }
}
