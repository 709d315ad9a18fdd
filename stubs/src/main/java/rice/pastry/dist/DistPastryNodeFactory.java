/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.dist;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.socket.VirtualAddress;

/**
 * Makes nodes that listen on TCP at VirtualAddress, each on the first free port from the base
 * port, and reach nodes in other processes by their socket addresses.
 */
public class DistPastryNodeFactory {
  public static final int PROTOCOL_SOCKET = 2;

  private final NodeIdFactory nodeIdFactory;
  private final int port;

  private DistPastryNodeFactory(NodeIdFactory nodeIdFactory, int port) {
    this.nodeIdFactory = nodeIdFactory;
    this.port = port;
  }

  public static DistPastryNodeFactory getFactory(NodeIdFactory nodeIdFactory, int protocol, int port) {
    // The protocol argument is ignored, so every protocol gives this TCP factory, unlike
    // FreePastry, which picks the transport by protocol.
    return new DistPastryNodeFactory(nodeIdFactory, port);
  }

  /** Asks the node at address for its id; null when none answers there. */
  public NodeHandle getNodeHandle(InetSocketAddress address) {
    try {
      NodeId id = (NodeId) DistPastryNode.call(address, new Packet(Packet.HANDLE, null, null, null));
      return new DistNodeHandle(id, address);
    } catch (Exception e) {
      return null;
    }
  }

  /** Starts a node; it joins the ring through bootstrap, or starts a new ring when that is null. */
  public PastryNode newNode(NodeHandle bootstrap) {
    ServerSocket server = null;
    for (int p = port; server == null; p++) {
      try {
        server = new ServerSocket(p, 50, VirtualAddress.getAddress());
      } catch (IOException e) {
      }
    }
    DistPastryNode node = new DistPastryNode(nodeIdFactory.generateNodeId(), server);
    node.join((DistNodeHandle) bootstrap);
    return node;
  }
}
