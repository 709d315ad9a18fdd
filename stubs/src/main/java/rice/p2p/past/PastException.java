/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.past;

/** A PAST operation failed or was refused. */
public class PastException extends Exception {
  public PastException(String message) {
    super(message);
  }
}
