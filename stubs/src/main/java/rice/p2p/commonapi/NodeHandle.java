/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.commonapi;

import java.io.Serializable;

/** A reference to a node that can be handed to other nodes. */
public interface NodeHandle extends Serializable {
  /**
   * Only the id is offered here, whereas FreePastry's NodeHandle is an abstract class that also
   * reports liveness and proximity.
   */
  Id getId();
}
