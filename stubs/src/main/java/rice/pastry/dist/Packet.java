/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.dist;

import java.io.Serializable;

import rice.pastry.Id;

/** What one node sends another over a connection; the answer comes back on it. */
class Packet implements Serializable {
  /** Asks for the node's id. */
  static final int HANDLE = 0;
  /** A newcomer's join, passed on to the node closest to its id, which answers the nodes it knows. */
  static final int JOIN = 1;
  /** The sender is up: learn it. */
  static final int ANNOUNCE = 2;
  /** The sender leaves: forget it. */
  static final int LEAVE = 3;
  /** An application message on its way to key. */
  static final int ROUTE = 4;

  final int type;
  final DistNodeHandle from;
  final Id key;
  final Object body;

  Packet(int type, DistNodeHandle from, Id key, Object body) {
    this.type = type;
    this.from = from;
    this.key = key;
    this.body = body;
  }
}
