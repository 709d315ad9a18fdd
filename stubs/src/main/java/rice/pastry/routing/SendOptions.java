/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.routing;

/** Options for a send; every message goes the same way here. */
public class SendOptions {
}
