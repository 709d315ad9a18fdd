/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.standard;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;
import rice.pastry.socket.VirtualAddress;

/** Makes ids from the SHA-1 of this host's address, the base port, a count and the clock. */
public class IPNodeIdFactory implements NodeIdFactory {
  private final int port;
  private int count;

  public IPNodeIdFactory(int port) {
    this.port = port;
  }

  public synchronized NodeId generateNodeId() {
    String material = VirtualAddress.getAddress().getHostAddress() + ":" + port + ":" + count++ + ":" + System.nanoTime();
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(material.getBytes(StandardCharsets.UTF_8));
      return new NodeId(new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
