/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.socket;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The address that this process's nodes listen on; the loopback address unless set. */
public class VirtualAddress {
  private static InetAddress address;

  public static void set(String ip) {
    try {
      address = (ip == null) ? null : InetAddress.getByName(ip);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static InetAddress getAddress() {
    return (address == null) ? InetAddress.getLoopbackAddress() : address;
  }
}
