package lip6.bamboo;

import java.io.Serializable;

/**
 * Allows nodes to be configured in arbitrary ways. For example, custom
 * applications can be attached before registering node instances.
 */
public class NodeConfigurator implements Serializable {

  /**
   * Configures a node--in this case by attaching a bare PingApp.
   *
   * @param  pn  the node to configure
   */
  public void configureNode(PastryNodeWrapper pn) {
    // Every node gets a PingApp registered as "PingApp". PastNodeConfigurator calls this first,
    // then adds PAST.
    PingApp app = new PingApp(pn.getNode());
    pn.registerApplication("PingApp", app);
  }
}
