/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis;

/** Receives the result or the error of a file-system operation. */
public interface Callback extends rice.Continuation {
}
