/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry;

/** A reference to a node that can be passed to other nodes and over RMI. */
public abstract class NodeHandle implements rice.p2p.commonapi.NodeHandle {
  private final NodeId nodeId;

  protected NodeHandle(NodeId nodeId) {
    this.nodeId = nodeId;
  }

  public NodeId getId() {
    return nodeId;
  }
}
