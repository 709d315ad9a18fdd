/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lip6.pastis.block.Block;
import lip6.pastis.block.DataBlock;
import lip6.pastis.misc.Trace;
import lip6.pastis.past.BlockStorePast;
import lip6.pastis.result.*;
import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.SecMan;
import rice.p2p.commonapi.Id;
import rice.pastry.standard.RandomNodeIdFactory;

/**
 * File system kept as blocks in PAST. Operations run in turn on a daemon thread that then calls
 * back. Metadata is stored at once; written data stays dirty in memory until commit.
 */
public class PastisImpl {
  private static final int CACHE_SIZE = 8;

  private final BlockStorePast store;
  private final RandomNodeIdFactory ids = new RandomNodeIdFactory();
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "pastis");
    t.setDaemon(true);
    return t;
  });
  /** Modified blocks not yet in PAST; never evicted. */
  private final Map<Id, Block> dirty = new HashMap<>();
  /** Clean blocks, least recently used evicted first. */
  private final Map<Id, Block> cache = new LinkedHashMap<>(16, 0.75f, true) {
    protected boolean removeEldestEntry(Map.Entry<Id, Block> eldest) {
      return size() > CACHE_SIZE;
    }
  };
  private volatile int hits, misses;
  private volatile Handle root;

  /** Uses the first store for all blocks; the other arguments are ignored. */
  public PastisImpl(BlockStorePast store, BlockStorePast other, SecMan secman, Object unused) {
    this.store = store;
  }

  /** Stores a new empty root directory; the result is its handle. */
  public void initialize(Callback cb) {
    submit(cb, () -> {
      Block dir = new Block(ids.generateNodeId(), Block.DIR, new SetAttributes(), null);
      store.store(dir);
      cache.put(dir.id, dir);
      return root = new Handle(dir.id);
    });
  }

  public Handle getRootHandle() {
    return root;
  }

  /** Makes a directory; the result is a MkdirRes. */
  public void mkdir(Handle dir, Name name, SetAttributes sattr, Authinfo auth, Callback cb) {
    submit(cb, () -> new MkdirRes(add(dir, name, new Block(ids.generateNodeId(), Block.DIR, sattr, null))));
  }

  /** Makes an empty file; the result is a CreateRes. */
  public void create(Handle dir, Name name, Object unused, SetAttributes sattr, Authinfo auth, Callback cb) {
    submit(cb, () -> new CreateRes(add(dir, name, new Block(ids.generateNodeId(), Block.FILE, sattr, ids.generateNodeId()))));
  }

  /** Finds name in dir; the result is a LookupRes. */
  public void lookup(Handle dir, Name name, Authinfo auth, Callback cb) {
    submit(cb, () -> {
      Id id = get(dir.id).entries.get(name.toString());
      if (id == null)
        throw new FileNotFoundException("no entry " + name + " in " + dir);
      Block child = get(id);
      return new LookupRes(new Handle(id), child.type, child.attr);
    });
  }

  /** Lists dir; the result is a ReaddirRes. */
  public void readdir(Handle dir, Authinfo auth, Callback cb) {
    submit(cb, () -> {
      Vector<Entry> entries = new Vector<>();
      for (String name : get(dir.id).entries.keySet())
        entries.add(new Entry(new Name(name)));
      return new ReaddirRes(entries);
    });
  }

  /** Reads up to count bytes at offset; the result is a ReadRes. */
  public void read(Handle h, long offset, int count, Authinfo auth, Callback cb) {
    submit(cb, () -> {
      Block inode = get(h.id);
      long size = inode.attr.getSize();
      int n = (int) Math.max(0, Math.min(offset + count, size) - offset);
      byte[] out = new byte[n];
      if (n > 0) {
        byte[] data = get(inode.dataId).data;
        System.arraycopy(data, (int) offset, out, 0, n);
      }
      return new ReadRes(new DataBlock(offset, out), offset + n >= size);
    });
  }

  /** Writes data in memory until commit; the result is the Integer count of bytes written. */
  public void write(Handle h, DataBlock data, int stable, Authinfo auth, Callback cb) {
    submit(cb, () -> {
      Block inode = get(h.id);
      Id id = inode.dataId;
      // An empty file's data starts anew: it may never have been stored.
      Block block = inode.attr.getSize() == 0 ? new Block(id, Block.DATA, null, null) : get(id);
      long end = data.getOffset() + data.getSize();
      if (end > block.data.length)
        block.data = Arrays.copyOf(block.data, (int) end);
      System.arraycopy(data.getData(), 0, block.data, (int) data.getOffset(), data.getSize());
      inode.attr.setSize(Math.max(inode.attr.getSize(), end));
      markDirty(block);
      markDirty(inode);
      return data.getSize();
    });
  }

  /** Stores the file's dirty data and inode in PAST; the result is the handle. */
  public void commit(Handle h, Callback cb) {
    submit(cb, () -> {
      Block inode = dirty.get(h.id);
      if (inode != null) {
        // Data first, so a stored inode never names missing data.
        if (inode.dataId != null && dirty.containsKey(inode.dataId))
          clean(dirty.get(inode.dataId));
        clean(inode);
      }
      return h;
    });
  }

  /** Prints the block cache hits and misses. */
  public void printStats() {
    Trace.p("cache hits: " + hits + ", misses: " + misses);
  }

  public void resetCacheStats() {
    hits = misses = 0;
  }

  /** Queues op on the worker thread, which then calls cb. */
  private void submit(Callback cb, Callable<Object> op) {
    worker.execute(() -> {
      Object result;
      try {
        result = op.call();
      } catch (Exception e) {
        cb.receiveException(e);
        return;
      }
      cb.receiveResult(result);
    });
  }

  /** The block id, from memory or else from PAST. */
  private Block get(Id id) throws Exception {
    Block b = dirty.get(id);
    if (b == null)
      b = cache.get(id);
    if (b != null) {
      hits++;
    } else {
      misses++;
      b = store.fetch(id);
      if (b == null)
        throw new IOException("block " + id + " missing from PAST");
      cache.put(id, b);
    }
    return b;
  }

  /** Stores the new inode child and the parent directory now holding it under name. */
  private Handle add(Handle dir, Name name, Block child) throws Exception {
    Block parent = get(dir.id);
    store.store(child);
    parent.entries.put(name.toString(), child.id);
    store.store(parent);
    cache.put(child.id, child);
    return new Handle(child.id);
  }

  private void markDirty(Block b) {
    cache.remove(b.id);
    dirty.put(b.id, b);
  }

  /** Stores a dirty block and moves it to the clean cache. */
  private void clean(Block b) throws Exception {
    store.store(b);
    dirty.remove(b.id);
    cache.put(b.id, b);
  }
}
