/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.security;

/** Credentials that every node accepts. */
public class PermissiveCredentials implements Credentials {
}
