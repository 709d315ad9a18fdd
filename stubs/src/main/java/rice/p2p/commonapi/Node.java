/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.commonapi;

/** A node of the overlay that applications attach to. */
public interface Node {
}
