/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.past;

import java.io.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lip6.pastis.block.Block;
import lip6.pastis.misc.Trace;
import lip6.pastis.sec.SecMan;
import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;
import rice.p2p.past.PastException;

/** Blocking block store over PAST, counting inserts and lookups per phase and in total. */
public class BlockStorePast {
  private static final long TIMEOUT_SECONDS = 60;

  private final Past past;
  private int inserts, lookups, totalInserts, totalLookups;

  public BlockStorePast(Past past, SecMan secman) {
    this.past = past;
  }

  /** Fetches the block stored under id, or null if PAST has none. */
  public Block fetch(Id id) throws Exception {
    synchronized (this) {
      lookups++;
    }
    Object found = await("lookup of " + id, c -> past.lookup(id, c));
    return found == null ? null : copy((Block) found);
  }

  /** Stores a snapshot of block in PAST. */
  public void store(Block block) throws Exception {
    synchronized (this) {
      inserts++;
    }
    Block snapshot = copy(block);
    Object answer = await("insert of " + block.id, c -> past.insert(snapshot, c));
    if (!Boolean.TRUE.equals(answer))
      throw new PastException("insert of " + block.id + " answered " + answer);
  }

  /** Prints this phase's counts. */
  public void printStats() {
    printStats(0);
  }

  /** Prints the totals if which is 1, else this phase's counts. */
  public synchronized void printStats(int which) {
    boolean total = which == 1;
    Trace.p("PAST " + (total ? "total " : "") + "inserts: " + (total ? totalInserts : inserts)
        + ", lookups: " + (total ? totalLookups : lookups));
  }

  /** Adds this phase's counts to the totals and starts a new phase. */
  public synchronized void cumulStats() {
    totalInserts += inserts;
    totalLookups += lookups;
    inserts = lookups = 0;
  }

  /** Zeroes the phase counts and the totals. */
  public synchronized void resetStats() {
    inserts = lookups = totalInserts = totalLookups = 0;
  }

  /** Starts call and waits for its answer; an error or a timeout is thrown. */
  private static Object await(String what, Consumer<Continuation> call) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    Object[] answer = new Object[2];
    call.accept(new Continuation() {
      public void receiveResult(Object result) {
        answer[0] = result;
        done.countDown();
      }

      public void receiveException(Exception e) {
        answer[1] = e;
        done.countDown();
      }
    });
    if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS))
      throw new PastException(what + " timed out");
    if (answer[1] != null)
      throw (Exception) answer[1];
    return answer[0];
  }

  /** A deep copy, so PAST and the file system never share a block. */
  private static Block copy(Block block) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(block);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      return (Block) in.readObject();
    }
  }
}
