/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.messaging;

import java.io.Serializable;

/** A message for the application at an address. */
public class Message implements Serializable {
  private final Address destination;

  public Message(Address destination) {
    this.destination = destination;
  }

  public Address getDestination() {
    return destination;
  }
}
