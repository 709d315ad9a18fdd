/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.commonapi;

import java.io.Serializable;

/** A key in the overlay's id space. */
public interface Id extends Serializable {
}
