/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.standard;

import java.math.BigInteger;
import java.security.SecureRandom;

import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;

/** Makes random ids. */
public class RandomNodeIdFactory implements NodeIdFactory {
  private final SecureRandom random = new SecureRandom();

  public NodeId generateNodeId() {
    return new NodeId(new BigInteger(160, random));
  }
}
