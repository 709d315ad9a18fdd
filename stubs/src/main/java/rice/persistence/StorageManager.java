/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.persistence;

/** The storage of a PAST node: its own objects, read through a cache. */
public interface StorageManager extends Storage {
}
