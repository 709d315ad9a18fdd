/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.persistence;

/** A storage that may drop what it holds. */
public interface Cache extends Storage {
}
