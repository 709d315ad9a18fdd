/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice;

/** Receives the outcome of an asynchronous operation. */
public interface Continuation {
  void receiveResult(Object result);
  void receiveException(Exception e);
}
