/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.persistence;

import java.io.Serializable;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.IdFactory;

/** Keeps objects in storage and writes them through to a cache that reads are served from first. */
public class StorageManagerImpl implements StorageManager {
  private final Storage storage;
  private final Cache cache;

  public StorageManagerImpl(IdFactory factory, Storage storage, Cache cache) {
    this.storage = storage;
    this.cache = cache;
  }

  public synchronized Serializable getObject(Id id) {
    Serializable obj = cache.getObject(id);
    if (obj == null) {
      obj = storage.getObject(id);
      if (obj != null)
        cache.store(id, obj);
    }
    return obj;
  }

  public synchronized void store(Id id, Serializable obj) {
    storage.store(id, obj);
    cache.store(id, obj);
  }

  public synchronized void unstore(Id id) {
    storage.unstore(id);
    cache.unstore(id);
  }
}
