/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.dist;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.client.CommonAPIAppl;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Message;
import rice.pastry.routing.RouteMessage;

/**
 * A node that listens on a TCP socket. It keeps every node it has heard of, routes each message
 * to the known live node numerically closest to its key, and drops a node that does not answer.
 */
public class DistPastryNode extends PastryNode {
  /** Leaf set size: half of it on each side of the node. */
  static final int LEAF_SET_SIZE = 4;

  private final DistNodeHandle handle;
  private final ServerSocket server;
  /**
   * Every node ever heard of is kept here and searched directly, unlike Pastry, whose nodes keep
   * only a leaf set and a prefix routing table.
   */
  private final Map<NodeId, DistNodeHandle> known = new HashMap<NodeId, DistNodeHandle>();
  private final Map<String, CommonAPIAppl> apps = new ConcurrentHashMap<String, CommonAPIAppl>();
  private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  });
  private volatile boolean ready;

  DistPastryNode(NodeId id, ServerSocket server) {
    this.server = server;
    handle = new DistNodeHandle(id, new InetSocketAddress(server.getInetAddress(), server.getLocalPort()));
    workers.execute(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          workers.execute(() -> serve(s));
        }
      } catch (IOException e) {
        // closed by resign
      }
    });
  }

  public NodeId getNodeId() {
    return handle.getId();
  }

  public NodeHandle getLocalHandle() {
    return handle;
  }

  public boolean isReady() {
    return ready;
  }

  public void registerApp(CommonAPIAppl app) {
    apps.put(app.getAddress().toString(), app);
  }

  /** The closest known nodes on each side of this one, half of the leaf set size per side. */
  public LeafSet getLeafSet() {
    List<NodeId> cw = new ArrayList<NodeId>(), ccw = new ArrayList<NodeId>();
    synchronized (known) {
      for (NodeId id : known.keySet())
        (getNodeId().clockwise(id) ? cw : ccw).add(id);
    }
    Comparator<NodeId> nearest = Comparator.comparing(id -> getNodeId().distance(id));
    cw.sort(nearest);
    ccw.sort(nearest);
    List<NodeId> members = new ArrayList<NodeId>(cw.subList(0, Math.min(cw.size(), LEAF_SET_SIZE / 2)));
    members.addAll(ccw.subList(0, Math.min(ccw.size(), LEAF_SET_SIZE / 2)));
    return new LeafSet(LEAF_SET_SIZE, members);
  }

  public List<NodeHandle> closestNodes(Id key, int n) {
    List<NodeHandle> all;
    synchronized (known) {
      all = new ArrayList<NodeHandle>(known.values());
    }
    all.add(handle);
    all.sort(Comparator.comparing(h -> h.getId().distance(key)));
    return all.subList(0, Math.min(n, all.size()));
  }

  public void route(Id key, Message msg) {
    workers.execute(() -> step(key, msg));
  }

  /** Tells the known nodes that this one leaves, and closes it. */
  public void resign() {
    ready = false;
    for (DistNodeHandle h : knownNodes()) {
      try {
        call(h.getAddress(), new Packet(Packet.LEAVE, handle, null, null));
      } catch (IOException e) {
      }
    }
    try {
      server.close();
    } catch (IOException e) {
    }
    workers.shutdown();
  }

  /** Joins through bootstrap: learns the nodes known where the join lands and announces itself. */
  void join(DistNodeHandle bootstrap) {
    if (bootstrap == null) {
      ready = true;
      return;
    }
    workers.execute(() -> {
      try {
        for (Object h : (List<?>) call(bootstrap.getAddress(), new Packet(Packet.JOIN, handle, getNodeId(), null)))
          learn((DistNodeHandle) h);
        for (DistNodeHandle h : knownNodes()) {
          try {
            call(h.getAddress(), new Packet(Packet.ANNOUNCE, handle, null, null));
          } catch (IOException e) {
            forget(h);
          }
        }
        ready = true;
      } catch (IOException e) {
        System.err.println("Node " + handle + " could not join through " + bootstrap + ": " + e);
      }
    });
  }

  /** One routing step for msg: passes it to the closest known node, or delivers it here. */
  private void step(Id key, Message msg) {
    CommonAPIAppl app = apps.get(msg.getDestination().toString());
    if (closest(key) != handle && app != null)
      app.forward(new RouteMessage(msg));
    if (passOn(key, new Packet(Packet.ROUTE, handle, key, msg)) == null && app != null)
      app.deliver(key, msg);
  }

  /**
   * Sends p to the known node closest to key that answers, and returns its answer; null when
   * this node is the closest.
   */
  private Object passOn(Id key, Packet p) {
    for (DistNodeHandle next = closest(key); next != handle; next = closest(key)) {
      try {
        return call(next.getAddress(), p);
      } catch (IOException e) {
        forget(next);
      }
    }
    return null;
  }

  private DistNodeHandle closest(Id key) {
    return (DistNodeHandle) closestNodes(key, 1).get(0);
  }

  private void serve(Socket s) {
    try (Socket socket = s) {
      Packet p = (Packet) new ObjectInputStream(socket.getInputStream()).readObject();
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
      out.writeObject(answer(p));
      out.flush();
    } catch (Exception e) {
      // the sender sees the broken connection
    }
  }

  private Object answer(Packet p) throws IOException {
    switch (p.type) {
    case Packet.HANDLE:
      return getNodeId();
    case Packet.JOIN:
      Object answer = passOn(p.key, p);
      if (answer != null)
        return answer;
      ArrayList<DistNodeHandle> nodes = knownNodes();
      nodes.add(handle);
      return nodes;
    case Packet.ANNOUNCE:
      learn(p.from);
      return null;
    case Packet.LEAVE:
      forget(p.from);
      return null;
    default:
      learn(p.from);
      route(p.key, (Message) p.body);
      return Boolean.TRUE;
    }
  }

  private ArrayList<DistNodeHandle> knownNodes() {
    synchronized (known) {
      return new ArrayList<DistNodeHandle>(known.values());
    }
  }

  private void learn(DistNodeHandle h) {
    if (!h.getId().equals(getNodeId())) {
      synchronized (known) {
        known.put(h.getId(), h);
      }
    }
  }

  private void forget(DistNodeHandle h) {
    synchronized (known) {
      known.remove(h.getId());
    }
  }

  /** Sends p to the node at address and returns its answer. */
  static Object call(InetSocketAddress address, Packet p) throws IOException {
    try (Socket socket = new Socket()) {
      socket.connect(address, 5000);
      socket.setSoTimeout(30000);
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
      out.writeObject(p);
      out.flush();
      return new ObjectInputStream(socket.getInputStream()).readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }
}
