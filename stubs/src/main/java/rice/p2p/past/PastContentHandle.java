/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.past;

import java.io.Serializable;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

/** Names a stored copy of some content and the node that holds it. */
public interface PastContentHandle extends Serializable {
  Id getId();

  NodeHandle getNodeHandle();
}
