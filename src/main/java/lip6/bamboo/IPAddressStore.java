package lip6.bamboo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Used to retrieve IP addresses associated with the local host in round-
 * robin fashion. Potentially useful for simulations where hosts have
 * multiple logical IP addresses, each address corresponding to a node
 * instance.
 */
class IPAddressStore {
  static Logger log = Logger.getLogger(IPAddressStore.class);

  static Vector<String> addresses = null;
  static String addrPattern = ".*10\\.0\\..*";
  static int idx = 0;

  /**
   * Retrieves the next local IP address matching addrPattern in
   * round-robin fashion.
   *
   * @return  an IP address for this host
   */
  static synchronized String getNextAddress () {
    // The address list is built once, on the first call, and is never refreshed afterwards.
    if (addresses == null) {
      addresses = new Vector<String>();
      try {
        Enumeration<NetworkInterface> interfaces =
          NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
          NetworkInterface ni = interfaces.nextElement();
          Enumeration<InetAddress> ias = ni.getInetAddresses();
          while (ias.hasMoreElements()) {
            InetAddress ia = ias.nextElement();
            // The pattern matches the toString() form and accepts any string containing "10.0.".
            // substring(1) removes that form's first character before the address is stored.
            if (ia.toString().matches(addrPattern)) {
              addresses.add(ia.toString().substring(1));
            }
          }
        }
      } catch (Exception e) {
        log.error("Error getting addresses for localhost");
      }
    }

    if (addresses.size() == 0) {
      log.error("No addresses available");
      return null;
    }
    // idx is incremented before use, so the first call returns element 1, not 0. With 3 addresses,
    // successive calls yield elements 1, 2, 0, 1, ...
    return addresses.elementAt(++idx % addresses.size());
  }
}
