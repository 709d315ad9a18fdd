package lip6.bamboo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * interface to DummyNet scripts for setting link delays
 */
class DummyNet {

  /**
   * The script location and enabled flag are loaded from the properties file only on the first
   * call. Later calls reuse them.
   */
  static Logger log = Logger.getLogger(DummyNet.class);

  static String scriptLocation = new String();
  static Boolean enabled = null;

  /**
   * Sets the global delay imposed by the DummyNet pipe to the specified value 
   * in milliseconds.
   *
   * @param  ms  desired delay in milliseconds
   */
  static void setDelay(int ms) {
  
    // initialize script location
    synchronized (DummyNet.class) {
      if (enabled == null) {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(new File(
            System.getProperty("LIP6.propertiesFile")))) {
          config.load(in);
        } catch (Exception e) {
          log.error("Unable to load configuration properties: " + e);
        }
        scriptLocation = config.getProperty("DummyNet.scriptLocation");
        // Any value other than "true" (case ignored) leaves DummyNet disabled. This includes a
        // missing property.
        enabled = new Boolean(config.getProperty("DummyNet.enabled"));
      }
    }

    if (!enabled) {
      log.info("Delay not set to " + ms + " ms since " +
        "DummyNet is disabled.");
      return;
    }

    // The script runs through bash with the delay as its single argument, e.g. "<script> 50" for
    // 50 ms.
    String [] cmd = {"/bin/bash", "-c", scriptLocation + " " + ms};
    try {
      Process child = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      BufferedReader reader = new BufferedReader(new
        InputStreamReader(child.getInputStream()));
      String line;
      // The child's stdout and stderr, merged, are drained before waitFor so the child cannot
      // block on a full pipe. Each line is echoed to this process's stderr.
      while ((line = reader.readLine()) != null) {
        System.err.println(line);
      }
      reader.close();
      child.waitFor();
    } catch (IOException ie) {
      log.error("Error calling DummyNet: " + ie);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
  }
}
