/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.persistence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.IdFactory;

/** Objects kept in memory. */
public class MemoryStorage implements Storage {
  private final Map<Id, Serializable> objects = new HashMap<Id, Serializable>();

  /**
   * The factory is ignored here; Pastry's version builds the id sets of scans with it.
   */
  public MemoryStorage(IdFactory factory) {
  }

  public synchronized Serializable getObject(Id id) {
    return objects.get(id);
  }

  public synchronized void store(Id id, Serializable obj) {
    objects.put(id, obj);
  }

  public synchronized void unstore(Id id) {
    objects.remove(id);
  }
}
