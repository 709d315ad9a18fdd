/*
 * Reads PAST settings from the properties file named by LIP6.propertiesFile, then for each node
 * first attaches the PingApp from the parent configurator and afterwards registers a PastImpl
 * under the name "PAST". Each node gets its own in-memory storage plus an LRU cache of cacheSize,
 * combined through the shared PastryAPI instance.
 */
package lip6.bamboo;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import rice.p2p.commonapi.IdFactory;
import rice.p2p.past.PastImpl;
import rice.pastry.commonapi.PastryIdFactory;
import rice.persistence.LRUCache;
import rice.persistence.MemoryStorage;
import rice.persistence.Storage;
import rice.persistence.StorageManager;

/**
 * Extension of NodeConfigurator that permits applications to
 * configure nodes in arbitrary fashions. In this case,
 * starts PAST instances before registering node instances.
 */
class PastNodeConfigurator extends NodeConfigurator {

  Properties config = new Properties();

  boolean isLip6Pastry;
  boolean usePastCaching;
  boolean usePastTrace;
  int cacheSize;
  int replicationFactor;

  static Logger log = Logger.getLogger(PastNodeConfigurator.class);
  /**
   * One instance, fetched at class load and shared by every configurator.
   */
  static PastryAPI pastryAPI = PastryAPI.getInstance();

  public PastNodeConfigurator () {
    // If loading fails, config stays empty: the boolean flags then parse as false, but new Integer
    // on a null property throws and the constructor fails.
    try (FileInputStream in = new FileInputStream(new File(
        System.getProperty("LIP6.propertiesFile")))) {
      config.load(in);
    } catch (Exception e) {
      log.error("Unable to load configuration properties: " + e);
    }

    isLip6Pastry = new Boolean(config.getProperty("Past.isLip6Pastry")).booleanValue();
    usePastCaching = new Boolean(config.getProperty("Past.usePastCaching")).booleanValue();
    usePastTrace = new Boolean(config.getProperty("Past.usePastTrace")).booleanValue();
    cacheSize = new Integer(config.getProperty("Past.cacheSize")).intValue();
    replicationFactor = new Integer(config.getProperty("Past.replicationFactor")).intValue();
  }

  public void configureNode(PastryNodeWrapper pn) {
    // A fresh factory per node, used by both the primary store and the cache store.
    IdFactory storageIdFactory = new PastryIdFactory();

    // Runs first so each node carries the PingApp as well as PAST.
    super.configureNode(pn);

    Storage storage = new MemoryStorage(storageIdFactory);
    StorageManager manager = pastryAPI.getStorage(storageIdFactory, storage,
      new LRUCache(new MemoryStorage(storageIdFactory), cacheSize));
    // Stores each object on replicationFactor nodes, using the storage manager built above.
    pn.registerApplication("PAST",
      new PastImpl(pn.getNode(), manager, replicationFactor, "x"));

    log.debug("Added PAST service to node " + pn.getNode());
    System.err.println("Did PAST add");
  }
}
