/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.security;

/** What an application presents when it sends. */
public interface Credentials {
}
