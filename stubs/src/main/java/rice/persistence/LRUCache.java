/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import rice.p2p.commonapi.Id;

/** Keeps at most size objects in its storage, dropping the least recently used. */
public class LRUCache implements Cache {
  private final Storage storage;
  private final LinkedHashMap<Id, Id> order;

  /**
   * size counts objects here, whereas Pastry's LRUCache bounds the total bytes it stores.
   */
  public LRUCache(final Storage storage, final int size) {
    this.storage = storage;
    order = new LinkedHashMap<Id, Id>(16, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry<Id, Id> eldest) {
        if (size() <= size)
          return false;
        storage.unstore(eldest.getKey());
        return true;
      }
    };
  }

  public synchronized Serializable getObject(Id id) {
    return (order.get(id) == null) ? null : storage.getObject(id);
  }

  public synchronized void store(Id id, Serializable obj) {
    storage.store(id, obj);
    order.put(id, id);
  }

  public synchronized void unstore(Id id) {
    order.remove(id);
    storage.unstore(id);
  }
}
