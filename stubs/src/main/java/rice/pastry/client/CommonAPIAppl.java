/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.client;

import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.routing.RouteMessage;
import rice.pastry.routing.SendOptions;
import rice.pastry.security.Credentials;

/** An application on a node, told apart from the node's others by its instance name. */
public abstract class CommonAPIAppl {
  protected final PastryNode thePastryNode;
  private final Address address;

  public CommonAPIAppl(PastryNode pn, String instance) {
    thePastryNode = pn;
    address = new Address(instance);
    pn.registerApp(this);
  }

  public Address getAddress() {
    return address;
  }

  public NodeId getNodeId() {
    return thePastryNode.getNodeId();
  }

  public void routeMsg(Id key, Message msg, Credentials cred, SendOptions opt) {
    // Credentials and send options are ignored here, unlike FreePastry, which puts both into the
    // route message it sends.
    thePastryNode.route(key, msg);
  }

  public abstract Credentials getCredentials();

  /** Called on the node closest to key. */
  public abstract void deliver(Id key, Message msg);

  /** Called on each node that passes msg on, before it is sent; the message then goes on. */
  public void forward(RouteMessage msg) {
  }
}
