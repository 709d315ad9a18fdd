/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.leafset;

import java.io.Serializable;
import java.util.List;

import rice.pastry.NodeId;

/** The nodes closest to a node on each side of the ring, as it saw them. */
public class LeafSet implements Serializable {
  private final int maxSize;
  private final List<NodeId> members;

  public LeafSet(int maxSize, List<NodeId> members) {
    this.maxSize = maxSize;
    this.members = members;
  }

  public int maxSize() {
    return maxSize;
  }

  public boolean member(NodeId id) {
    return members.contains(id);
  }
}
