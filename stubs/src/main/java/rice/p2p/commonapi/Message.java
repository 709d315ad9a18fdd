/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.commonapi;

import java.io.Serializable;

/** A message that crosses the overlay. */
public interface Message extends Serializable {
}
