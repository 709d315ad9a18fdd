/*
 * Checks single classes without a running network: the rates, version checks and reply counts that
 * the churn, ping and PAST jobs rely on, and the static switches of the utility classes. Tests
 * that change system properties put them back in finally.
 */
package lip6.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Address;

/** The rules that the churn, ping, PAST and utility jobs rest on. */
class RulesTest {

  static NodeId id(long v) {
    return new NodeId(BigInteger.valueOf(v));
  }

  @Test
  void churnRateForAMedianLifetime() {
    ChurnManager churn = new ChurnManager(null, 0.0);
    churn.setRateForLifetime(8, 600);
    // A median lifetime L for each of n nodes means a per-node exponential rate of ln 2 / L. So n
    // = 8 and L = 600 give 8 ln 2 / 600, about 0.00924.
    assertEquals(8 * Math.log(2.0) / 600, churn.getRate(), 1e-12);
    churn.setRate(0.0);
  }

  @Test
  void poissonProcessRunsOnlyAtANonZeroRate() throws Exception {
    AtomicInteger events = new AtomicInteger();
    PoissonProcess process = new PoissonProcess(0.0) {
      public void doEvent() {
        events.incrementAndGet();
      }
    };
    Thread.sleep(300);
    // Built at rate 0, the process must produce no events; the subclass counts each doEvent.
    assertEquals(0, events.get());
    process.setRate(100.0);
    long end = System.currentTimeMillis() + 5000;
    while (events.get() < 3 && System.currentTimeMillis() < end)
      Thread.sleep(10);
    assertTrue(events.get() >= 3);
    process.setRate(0.0);
    // The 100 ms lets an event already under way land before the count is taken; after that the
    // count must not move.
    Thread.sleep(100);
    int stopped = events.get();
    Thread.sleep(300);
    assertEquals(stopped, events.get());
  }

  @Test
  void pastBlocksAcceptOnlyWhatTheyMayReplace() throws Exception {
    TestPastBlock block = new TestPastBlock(id(1), 3);
    // An immutable block is accepted only where nothing is stored; any stored block makes
    // checkInsert answer null.
    assertSame(block, block.checkInsert(id(1), null));
    assertNull(block.checkInsert(id(1), new TestPastBlock(id(1), 1)));

    ModifiableTestPastBlock v2 = new ModifiableTestPastBlock(id(1), 2);
    assertSame(v2, v2.checkInsert(id(1), null));
    // A modifiable block replaces only a lower version: version 2 over 1 is accepted, and over 2
    // or 3 it is refused.
    assertSame(v2, v2.checkInsert(id(1), new ModifiableTestPastBlock(id(1), 1)));
    assertNull(v2.checkInsert(id(1), new ModifiableTestPastBlock(id(1), 2)));
    assertNull(v2.checkInsert(id(1), new ModifiableTestPastBlock(id(1), 3)));
  }

  PingMsg reply(long source, long recipient) {
    // A reply to ping 7 sent toward 100, actually received by recipient, whose leaf set holds only
    // 30.
    PingMsg msg = new PingMsg(new Address("PingApp"), id(source), id(100), 7, null);
    msg.setActualRecipient(id(recipient));
    msg.setReceiverLeafSet(new LeafSet(2, Arrays.asList(id(30))));
    return msg;
  }

  @Test
  void pingManagerCountsSendersOnceAndTheMajority() throws Exception {
    ControllerImpl controller = new ControllerImpl();
    for (long v : new long[] {10, 20, 30}) {
      controller.nodeStore.registerNodeStart(id(v), null, new Date());
      controller.nodeStore.registerNodeReady(id(v), new Date());
    }
    try (LogCapture log = new LogCapture()) {
      PingManagerImpl pm = new PingManagerImpl(id(100), 3, 7, 60000, new Date(), controller);
      // 20's expected leaf set is 10 and 30, and its real one holds 30
      assertFalse(pm.recordReciept(reply(1, 20)));
      log.await("leafset accuracy was 0.5", 0);
      // The same source again is a duplicate: it is logged and not counted.
      assertFalse(pm.recordReciept(reply(1, 20)));
      log.await("Duplicate ping reciept", 0);
      assertFalse(pm.recordReciept(reply(2, 20)));
      // The third distinct sender completes the ping: 3 complete, and 2 consistent, since two
      // replies came from recipient 20 against one from 10. Later replies still answer true.
      assertTrue(pm.recordReciept(reply(3, 10)));
      log.await("finished ping 7 complete = 3 consistent = 2 ", 0);
      assertTrue(pm.recordReciept(reply(4, 10)));
    }
    try (LogCapture log = new LogCapture()) {
      PingManagerImpl pm = new PingManagerImpl(id(100), 4, 8, 60000, new Date(), controller);
      pm.recordReciept(reply(1, 30));
      pm.recordReciept(reply(2, 30));
      pm.recordReciept(reply(3, 20));
      pm.recordReciept(reply(4, 10));
      // Recipients 30, 30, 20 and 10: 30 has 2 of 4 replies, not more than half, so there is no
      // majority and consistent is 0.
      log.await("finished ping 8 complete = 4 consistent = 0 ", 0);
    }
  }

  @Test
  void pastryAPIOfAnUnknownClassIsNull() {
    String api = System.getProperty("LIP6.pastryAPIClass");
    System.setProperty("LIP6.pastryAPIClass", "NoSuchAPI");
    try {
      assertNull(PastryAPI.getInstance());
    } finally {
      System.setProperty("LIP6.pastryAPIClass", api);
    }
    assertTrue(PastryAPI.getInstance() instanceof PastryAPI14);
  }

  @Test
  void dummyNetRunsItsScriptWithTheDelayOnlyWhenEnabled() throws Exception {
    Path out = Files.createTempFile("delay", ".txt");
    Path script = Files.createTempFile("delay", ".sh");
    // The script writes its first argument to out, so the file shows which delay reached it.
    Files.writeString(script, "echo \"$1\" > " + out + "\n");
    DummyNet.scriptLocation = "/bin/bash " + script;
    DummyNet.enabled = true;
    DummyNet.setDelay(42);
    assertEquals("42", Files.readString(out).trim());

    DummyNet.enabled = false;
    try (LogCapture log = new LogCapture()) {
      DummyNet.setDelay(7);
      log.await("Delay not set to 7 ms since DummyNet is disabled.", 0);
    }
    // While disabled, setDelay only logs; the file still holds 42 from the enabled call.
    assertEquals("42", Files.readString(out).trim());

    // with no settings file the first call leaves it disabled, and so does the next
    String props = System.getProperty("LIP6.propertiesFile");
    System.setProperty("LIP6.propertiesFile", "no-such.properties");
    DummyNet.enabled = null;
    try {
      DummyNet.setDelay(1);
      DummyNet.setDelay(2);
    } finally {
      System.setProperty("LIP6.propertiesFile", props);
    }
    assertFalse(DummyNet.enabled);
  }

  @Test
  void missHistogramWaitsForItsWindowAndSumsPerDistance() throws Exception {
    MissDistanceManager misses = new MissDistanceManager();
    // Cancelled so that only the test's own calls to run compute histograms.
    misses.histoTimer.cancel();
    for (int ping = 1; ping <= 9; ping++)
      misses.registerPing(ping);
    misses.recordMiss(1, 4);
    misses.recordMiss(1, 4);
    misses.recordMiss(11, 4);
    try (LogCapture log = new LogCapture()) {
      misses.run();
      // With only pings 1 to 9 registered, the window is not full: no histogram is logged, and the
      // window still ends at 10.
      assertEquals(10, misses.ping_window_high);
      misses.registerPing(10);
      misses.recordMiss(2, 4);
      misses.recordMiss(3, 5);
      misses.run();
      // For pings 1 to 10, distance 4 gets the two misses of ping 1 and one of ping 2, 3 in all;
      // ping 11 belongs to the next window, which then ends at 20.
      log.await("Histogram for pings 1 to 10 distance 4 had 3 misses.", 0);
      log.await("Histogram for pings 1 to 10 distance 5 had 1 misses.", 0);
      assertEquals(20, misses.ping_window_high);
    }
  }
}
