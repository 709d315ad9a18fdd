/*
 * Tests NodeStore with no network; each test gets a new store. ready fills it by starting and then
 * readying each id, the order registration requires. The tests check registration errors, a pick
 * waiting on a held node, freedom from deadlock under concurrent use, and distances on the ring.
 */
package lip6.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.math.BigInteger;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import rice.pastry.NodeId;
import rice.pastry.leafset.LeafSet;

/** NodeStore's rules for registering nodes and measuring the ring. */
class NodeStoreTest {
  /**
   * Ids lie on a ring of 2^160. id reduces mod RING, so a negative value wraps: id(-1) is 2^160 -
   * 1.
   */
  static final BigInteger RING = BigInteger.ONE.shiftLeft(160);

  NodeStore store = new NodeStore();

  static NodeId id(long v) {
    return new NodeId(BigInteger.valueOf(v).mod(RING));
  }

  void ready(long... ids) throws Exception {
    for (long v : ids) {
      store.registerNodeStart(id(v), null, new Date());
      store.registerNodeReady(id(v), new Date());
    }
  }

  @Test
  void registrationRules() throws Exception {
    store.registerNodeStart(id(1), null, new Date());
    // A second start, readying an unstarted id, unregistering an unknown id and picking from an
    // empty store all throw.
    assertThrows(Exception.class, () -> store.registerNodeStart(id(1), null, new Date()));
    assertThrows(Exception.class, () -> store.registerNodeReady(id(2), new Date()));
    assertThrows(Exception.class, () -> store.unregisterNode(id(3)));
    assertThrows(Exception.class, () -> store.pickRandomNodeId());
    assertEquals(1, store.getNumJoiningNodes());

    store.registerNodeReady(id(1), new Date());
    assertEquals(0, store.getNumJoiningNodes());
    assertEquals(1, store.getNumActiveNodes());
    assertThrows(Exception.class, () -> store.registerNodeReady(id(1), new Date()));
    assertEquals(id(1), store.pickRandomNodeId());
    store.releaseNodeId(id(1));

    store.unregisterNode(id(1));
    assertEquals(0, store.getNumActiveNodes());
  }

  static void inBackground(Runnable job) {
    Thread t = new Thread(job);
    t.setDaemon(true);
    t.start();
  }

  @Test
  void readyNodesAndHostLookupsDoNotDeadlock() {
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
      // One thread readies 4999 nodes while this one keeps asking for the host of node 0; a
      // lock-order deadlock would hang and fail the 30 s bound.
      ready(0);
      CountDownLatch done = new CountDownLatch(1);
      inBackground(() -> {
        try {
          for (int v = 1; v < 5000; v++)
            ready(v);
        } catch (Exception e) {}
        done.countDown();
      });
      while (done.getCount() > 0)
        store.getHostForNodeId(id(0));
    });
  }

  @Test
  void aPickWaitsForTheHolderToReleaseTheOnlyNode() throws Exception {
    ready(1);
    CountDownLatch picked = new CountDownLatch(1);
    inBackground(() -> {
      try {
        store.pickRandomNodeId();
        picked.countDown();
        Thread.sleep(200);
        store.releaseNodeId(id(1));
      } catch (Exception e) {}
    });
    // The background thread holds the only node. This pick must wait for the release 200 ms later
    // and then get id(1).
    picked.await();
    assertEquals(id(1), assertTimeoutPreemptively(Duration.ofSeconds(5), () -> store.pickRandomNodeId()));
  }

  @Test
  void closestNodeAndNodesBetweenGoRoundTheRing() throws Exception {
    assertThrows(Exception.class, () -> store.getClosestNode(id(5)));
    ready(10, 20, 30, 1000);
    // 22 is 2 from 20 and 8 from 30.
    assertEquals(id(20), store.getClosestNode(id(22)));
    // -1 is next to 10 across zero
    assertEquals(id(10), store.getClosestNode(id(-1)));
    // Argument order does not change the count: both calls count 20 and 30. The ends are excluded,
    // as the 0 for the neighbours 20 and 30 shows.
    assertEquals(2, store.getNodesBetween(id(10), id(1000)));
    assertEquals(2, store.getNodesBetween(id(1000), id(10)));
    assertEquals(0, store.getNodesBetween(id(20), id(30)));
  }

  @Test
  void leafSetAccuracyCountsTheExpectedLeavesFound() throws Exception {
    ready(10, 20, 30, -5);
    LeafSet real = new LeafSet(4, Arrays.asList(id(20), id(30), id(-5)));
    // one node on the counterclockwise side: the expected set is not filled
    assertEquals(-1.0, store.computeLeafSetAccuracy(id(10), real));
    ready(-10);
    // With -10 added, the expected leaf set of 10 is 20, 30, -5 and -10. The real set holds three
    // of those four, so the accuracy is 3 / 4 = 0.75.
    assertEquals(0.75, store.computeLeafSetAccuracy(id(10), real));
    assertEquals(-1.0, store.computeLeafSetAccuracy(id(10), new LeafSet(3, Arrays.asList(id(20)))));
  }
}
