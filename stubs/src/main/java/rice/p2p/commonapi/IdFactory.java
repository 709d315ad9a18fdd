/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.commonapi;

/** Makes the ids that storage is keyed by. */
public interface IdFactory {
}
