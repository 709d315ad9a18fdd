/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry;

import java.math.BigInteger;

/** The id of a node. */
public class NodeId extends Id {
  public NodeId(BigInteger value) {
    super(value);
  }
}
