/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.persistence;

import java.io.Serializable;

import rice.p2p.commonapi.Id;

/** Objects kept under ids. */
public interface Storage {
  /**
   * Pastry returns this through a Continuation.
   */
  Serializable getObject(Id id);

  void store(Id id, Serializable obj);

  void unstore(Id id);
}
