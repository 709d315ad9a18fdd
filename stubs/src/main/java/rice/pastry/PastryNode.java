/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry;

import java.util.List;

import rice.p2p.commonapi.Node;
import rice.pastry.client.CommonAPIAppl;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Message;

/** A node of the ring, with the applications attached to it. */
public abstract class PastryNode implements Node {
  public abstract NodeId getNodeId();

  public abstract NodeHandle getLocalHandle();

  public abstract LeafSet getLeafSet();

  public abstract boolean isReady();

  /** Attaches app; messages for its address reach it on this node. */
  public abstract void registerApp(CommonAPIAppl app);

  /** Takes msg, hop by hop, to the live node numerically closest to key. */
  public abstract void route(Id key, Message msg);

  /** The n nodes known here, this one included, closest to key first. */
  public abstract List<NodeHandle> closestNodes(Id key, int n);
}
