/*
 * Builds one live network before any test runs: an RMI registry on port 21099, the controller
 * bound at URL, two hosts that register with it, and the controller's nodes started and awaited.
 * PER_CLASS keeps that network in these fields for the whole class. The Order numbers run the
 * tests in sequence, each on the state the earlier ones left, such as the node replaced in test 3.
 */
package lip6.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import rice.p2p.past.PastImpl;
import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.dist.DistNodeHandle;

/**
 * The jobs of the controller and the simulation hosts, on one network built as the programs build
 * it: a registry, the controller bound in it, two hosts that look it up and register.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkTest {
  static final String URL = "//127.0.0.1:21099/controller";
  /**
   * Number of nodes the tests expect the network to hold; each of the two hosts is expected to run
   * NNODES / 2 = 3 of them.
   */
  static final int NNODES = 6;

  ControllerImpl controller;
  SimulationHostImpl host1, host2;

  @BeforeAll
  void startNetwork() throws Exception {
    LocateRegistry.createRegistry(21099);
    controller = new ControllerImpl();
    Naming.rebind(URL, controller);
    // Set before the hosts exist, since test 1 expects each host to hold a PastNodeConfigurator
    // after registering.
    controller.configurator = new PastNodeConfigurator();
    host1 = new SimulationHostImpl(URL);
    host2 = new SimulationHostImpl(URL);
    try (LogCapture log = new LogCapture()) {
      controller.initNetwork(null);
      controller.waitForNodes();
      // waitForNodes has returned, so the line must already be logged; a wait of 0 checks only
      // once.
      log.await("All nodes started", 0);
    }
  }

  @Test
  @Order(1)
  void hostsRegisterAndReceiveTheConfigurator() {
    assertEquals(2, controller.hosts.size());
    assertTrue(host1.configurator instanceof PastNodeConfigurator);
    assertTrue(host2.configurator instanceof PastNodeConfigurator);
  }

  @Test
  @Order(2)
  void initNetworkStartsTheControllerNodeAndAllNodesOverBothHosts() {
    assertEquals(NNODES, controller.nodeStore.getNumActiveNodes());
    assertEquals(NNODES / 2, host1.getNumNodes());
    assertEquals(NNODES / 2, host2.getNumNodes());
    PastryNodeWrapper local = controller.getLocalNode();
    assertTrue(local.getNode().isReady());
    assertTrue(local.getApplication("PAST") instanceof PastImpl);
    assertTrue(local.getApplication("PingApp") instanceof PingApp);
  }

  @Test
  @Order(3)
  void churnReplacesANodeAndPingsReachOneNode() throws Exception {
    Set<Id> before = new HashSet<Id>(controller.nodeStore.activeNodes.keySet());
    controller.churnNode();
    // The active count is polled back up to NNODES for at most 20 s before the sets are compared.
    long end = System.currentTimeMillis() + 20000;
    while (controller.nodeStore.getNumActiveNodes() < NNODES && System.currentTimeMillis() < end)
      Thread.sleep(100);
    Set<Id> after = new HashSet<Id>(controller.nodeStore.activeNodes.keySet());
    assertEquals(NNODES, after.size());
    assertEquals(NNODES, host1.getNumNodes() + host2.getNumNodes());
    // before minus after must be exactly one id: the node that was removed, while its replacement
    // appears under a new id.
    before.removeAll(after);
    assertEquals(1, before.size());

    PastryTest test = new PastryTest(controller);
    test.startTime = new Date();
    try (LogCapture log = new LogCapture()) {
      test.sendPing(1, 2, 15000);
      // The trailing space keeps ping 10 or 11 from matching. The line must report 2 complete and
      // 2 consistent replies.
      String line = log.await("finished ping 1 ", 20000);
      assertTrue(line.contains("complete = 2 consistent = 2"), line);
      log.await("leafset accuracy was", 0);
    }
  }

  @Test
  @Order(4)
  void pastTestFindsTheUpdatedVersionOfAKey() throws Exception {
    PastTest test = new PastTest(controller);
    test.pastApp = (PastImpl) controller.getLocalNode().getApplication("PAST");
    test.startTime = new Date();
    test.createRandomKeys(1);
    test.updateRandomKey();
    KeyInfo key = test.randomKeys.values().iterator().next();
    long end = System.currentTimeMillis() + 10000;
    // The key stays busy until the update ends; after that its version must be 1.
    while (key.isBusy() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertEquals(1, key.getVersion().intValue());
    try (LogCapture log = new LogCapture()) {
      test.lookupRandomKey();
      log.await("Got expected result for key", 10000);
    }

    // with every key busy a lookup waits, and the callback that frees the key is not held up
    end = System.currentTimeMillis() + 10000;
    // Waits for the first lookup to free the key, so that the markBusy below leaves it busy.
    while (key.isBusy() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    // With the only key busy, the lookup thread has no key to take and waits; the 200 ms sleep
    // lets it reach that wait.
    key.markBusy();
    Thread lookup = new Thread(() -> {
      try {
        test.lookupRandomKey();
      } catch (Exception e) {}
    });
    lookup.setDaemon(true);
    try (LogCapture log = new LogCapture()) {
      lookup.start();
      Thread.sleep(200);
      // Freeing the key must return within 5 s while the lookup is waiting. The lookup then goes
      // on and logs its result.
      assertTimeoutPreemptively(Duration.ofSeconds(5),
          () -> test.registerRandomKeyLookedUp(test.randomKeys.keySet().iterator().next()));
      log.await("Got expected result for key", 10000);
    }
  }

  @Test
  @Order(5)
  void aabCopiesAndCompilesATree() throws Exception {
    // A tree of 4 files, one of them empty, in 2 directories counting dir itself, holding 100 + 10
    // + 0 + 50 = 160 bytes, which are the totals checked below.
    Path dir = Files.createTempDirectory("aab");
    Files.write(dir.resolve("a.c"), new byte[100]);
    Files.write(dir.resolve("a.h"), new byte[10]);
    Files.write(dir.resolve("empty"), new byte[0]);
    Files.createDirectory(dir.resolve("sub"));
    Files.write(dir.resolve("sub").resolve("b.c"), new byte[50]);
    // The source directory is a private static field, so it is set by reflection with a null
    // target.
    Field source = AAB.class.getDeclaredField("sourceDirectory");
    source.setAccessible(true);
    source.set(null, dir.toString());

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // AAB prints its summary on System.out. Autoflush makes each println reach the buffer at once,
    // so the polling below can see it.
    System.setOut(new PrintStream(printed, true));
    try {
      new AAB(controller.getLocalNode()).run();
      long end = System.currentTimeMillis() + 60000;
      while (!printed.toString().contains("aab done") && System.currentTimeMillis() < end)
        Thread.sleep(100);
    } finally {
      System.setOut(out);
    }
    String summary = printed.toString();
    assertTrue(summary.contains("aab: aab done"), summary);
    assertTrue(summary.contains("[3] size of a.c:100"), summary);
    assertTrue(summary.contains("[3] size of b.c:50"), summary);
    assertTrue(summary.contains("directories: 2 (including source)"), summary);
    assertTrue(summary.contains("files: 4"), summary);
    // the 160 bytes copied, not the objects and executables written in phase 5
    assertTrue(summary.contains("sum of all file sizes: 160 bytes"), summary);
  }

  @Test
  @Order(6)
  void hostRemoteCalls() throws Exception {
    // A remote reference, so calls go over RMI. Since host1 was built first, it is expected to be
    // host1's.
    SimulationHost remote = controller.hosts.get(0);
    // An id the test expects no host to run; every call with it must fail with a RemoteException.
    NodeId unknown = new NodeId(BigInteger.ONE);
    assertThrows(RemoteException.class, () -> remote.killNode(unknown));
    assertThrows(RemoteException.class, () -> remote.getNodeISA(unknown));
    assertThrows(RemoteException.class, () -> remote.getNodeHandle(unknown));

    Id id = host1.localNodes.keySet().iterator().next();
    int port = host1.getNodeISA(id).getPort();
    // Turned on so that getNodeHandle rewrites the handle's address, as the log line shows; it is
    // turned off again in finally for later tests.
    PastryNodeWrapper.config.setProperty("DummyNet.enabled", "true");
    try (LogCapture log = new LogCapture()) {
      DistNodeHandle handle = (DistNodeHandle) remote.getNodeHandle(id);
      log.await("Rewriting handle address from  127.0.0.1 to 127.0.0.1", 0);
      assertEquals(id, handle.getId());
      assertEquals(port, handle.getAddress().getPort());
    } finally {
      PastryNodeWrapper.config.setProperty("DummyNet.enabled", "false");
    }
  }

  @Test
  @Order(7)
  void aabReadyEndsWaitForAAB() throws Exception {
    // waitForAAB blocks, so it runs on its own thread, which must still be alive 300 ms later.
    Thread waiter = new Thread(controller::waitForAAB);
    waiter.start();
    Thread.sleep(300);
    assertTrue(waiter.isAlive());
    ((Controller) Naming.lookup(URL)).aabReady();
    waiter.join(5000);
    assertFalse(waiter.isAlive());
  }

  @Test
  @Order(8)
  void runTestWithAnUnknownClassLogsAndReturns() throws Exception {
    controller.config.setProperty("Controller.testClass", "lip6.bamboo.NoSuchTest");
    try (LogCapture log = new LogCapture()) {
      // An unknown test class is logged, and runTest returns rather than throwing; the line is
      // checked once.
      controller.runTest();
      log.await("Error loading test class lip6.bamboo.NoSuchTest", 0);
    }
  }

  @Test
  @Order(9)
  void aNodeThatFailsToStartTwiceIsAnError() {
    // A host proxy that fails every startNewNode with a RemoteException and answers any other call
    // with the String "down".
    SimulationHost down = (SimulationHost) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SimulationHost.class}, (proxy, method, args) -> {
          if (method.getName().equals("startNewNode"))
            throw new RemoteException("host down");
          return "down";
        });
    Vector<SimulationHost> hosts = controller.hosts;
    // The failing proxy becomes the only host until finally restores the list, so every start
    // fails and startNewNode must pass a RemoteException out.
    controller.hosts = new Vector<SimulationHost>(List.of(down));
    try {
      assertThrows(RemoteException.class, controller::startNewNode);
    } finally {
      controller.hosts = hosts;
    }
  }
}
