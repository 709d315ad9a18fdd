/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry.messaging;

import java.io.Serializable;

/** Names the application that a message is for, by its instance name. */
public class Address implements Serializable {
  private final String instance;

  public Address(String instance) {
    this.instance = instance;
  }

  public String toString() {
    return instance;
  }
}
