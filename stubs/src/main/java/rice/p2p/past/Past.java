/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.past;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

/** Storage of content on the nodes closest to its id. */
public interface Past {
  /** Stores content; the command hears Boolean.TRUE, or the exception of a refused insert. */
  void insert(PastContent content, Continuation command);

  /** Fetches the content stored under id; the command hears it, or null. */
  void lookup(Id id, Continuation command);

  NodeHandle getLocalNodeHandle();
}
