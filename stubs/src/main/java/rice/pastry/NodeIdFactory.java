/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry;

/** Makes the ids of new nodes. */
public interface NodeIdFactory {
  NodeId generateNodeId();
}
