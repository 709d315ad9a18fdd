/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.commonapi;

import rice.p2p.commonapi.IdFactory;

/** The id factory of storage on Pastry nodes; its ids are rice.pastry ids. */
public class PastryIdFactory implements IdFactory {
}
