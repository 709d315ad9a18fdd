/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.dist;

import java.net.InetSocketAddress;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;

/** A node handle with the socket address that the node listens on. */
public class DistNodeHandle extends NodeHandle {
  private final InetSocketAddress address;

  public DistNodeHandle(NodeId id, InetSocketAddress address) {
    super(id);
    this.address = address;
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  public String toString() {
    return "[" + getId() + " at " + address.getAddress().getHostAddress() + ":" + address.getPort() + "]";
  }
}
