/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.routing;

import rice.pastry.messaging.Message;

/** A message being passed on by a node on its way to the key. */
public class RouteMessage {
  private final Message message;

  public RouteMessage(Message message) {
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }
}
