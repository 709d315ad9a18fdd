/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.past;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Node;
import rice.p2p.commonapi.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.client.CommonAPIAppl;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.security.Credentials;
import rice.pastry.security.PermissiveCredentials;
import rice.persistence.StorageManager;

/**
 * PAST on a Pastry node. Inserts and lookups are routed to the content's id; the node where they
 * land decides, stores the content there and on the next closest nodes, and routes the answer
 * back to the asking node.
 */
public class PastImpl extends CommonAPIAppl implements Past {
  static final int INSERT = 0, LOOKUP = 1, STORE = 2, REPLY = 3;

  private final StorageManager storage;
  private final int replicas;
  private final Map<Integer, Continuation> pending = new ConcurrentHashMap<Integer, Continuation>();
  private final AtomicInteger requests = new AtomicInteger();

  public PastImpl(Node node, StorageManager storage, int replicas, String instance) {
    super((PastryNode) node, "PAST" + instance);
    this.storage = storage;
    this.replicas = replicas;
  }

  public void insert(PastContent content, Continuation command) {
    request(INSERT, content.getId(), content, command);
  }

  public void lookup(Id id, Continuation command) {
    request(LOOKUP, id, null, command);
  }

  public NodeHandle getLocalNodeHandle() {
    return thePastryNode.getLocalHandle();
  }

  public Credentials getCredentials() {
    return new PermissiveCredentials();
  }

  private void request(int kind, Id id, Object body, Continuation command) {
    int request = requests.incrementAndGet();
    pending.put(request, command);
    routeMsg((rice.pastry.Id) id, new PastMsg(getAddress(), kind, request, getNodeId(), id, body), null, null);
  }

  public void deliver(rice.pastry.Id key, Message message) {
    PastMsg msg = (PastMsg) message;
    switch (msg.kind) {
    case INSERT:
      reply(msg, store(msg));
      break;
    case LOOKUP:
      reply(msg, storage.getObject(msg.id));
      break;
    case STORE:
      storage.store(msg.id, (Serializable) msg.body);
      break;
    case REPLY:
      Continuation command = pending.remove(msg.request);
      if (command == null)
        return;
      if (msg.body instanceof Exception)
        command.receiveException((Exception) msg.body);
      else
        command.receiveResult(msg.body);
    }
  }

  /** Stores the content here and on the next closest nodes if checkInsert accepts it. */
  private Object store(PastMsg msg) {
    PastContent accepted;
    synchronized (storage) {
      try {
        accepted = ((PastContent) msg.body).checkInsert(msg.id, (PastContent) storage.getObject(msg.id));
      } catch (PastException e) {
        return e;
      }
      if (accepted == null)
        return new PastException("insert of " + msg.id + " refused by the stored content");
      storage.store(msg.id, accepted);
    }
    for (rice.pastry.NodeHandle h : thePastryNode.closestNodes((rice.pastry.Id) msg.id, replicas)) {
      if (!h.getId().equals(getNodeId()))
        routeMsg(h.getId(), new PastMsg(getAddress(), STORE, 0, null, msg.id, accepted), null, null);
    }
    return Boolean.TRUE;
  }

  private void reply(PastMsg msg, Object result) {
    routeMsg(msg.origin, new PastMsg(getAddress(), REPLY, msg.request, null, msg.id, result), null, null);
  }

  /** An insert, lookup, replica store or answer, with the asking node and its request number. */
  static class PastMsg extends Message {
    final int kind;
    final int request;
    final rice.pastry.Id origin;
    final Id id;
    final Object body;

    PastMsg(Address address, int kind, int request, rice.pastry.Id origin, Id id, Object body) {
      super(address);
      this.kind = kind;
      this.request = request;
      this.origin = origin;
      this.id = id;
      this.body = body;
    }
  }
}
