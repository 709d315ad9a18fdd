/*
 * Shared setup for test scenarios driven by a ControllerImpl: the constructor stores the
 * controller, records the start time, creates a random node-id factory and loads properties from
 * the file named by the LIP6.propertiesFile system property; subclasses put their scenario in
 * runTest.
 */
package lip6.bamboo;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

import rice.pastry.standard.RandomNodeIdFactory;

public abstract class TestBase {
    static Logger log = Logger.getLogger(TestBase.class);
    /**
     * Read once at class load; if LIP6.maxMethodTime is unset or not a number, the Integer
     * constructor throws and TestBase fails to initialize.
     */
    static final int MAX_METHOD_TIME = new Integer(System.getProperty("LIP6.maxMethodTime")).intValue();
    
    ControllerImpl controller;
    Properties config;
    
    Date startTime;
    RandomNodeIdFactory randomIdFactory;
    
    public TestBase(ControllerImpl c) {
	controller = c;
	randomIdFactory = new RandomNodeIdFactory();
	startTime = new Date();
	
	// access to various config. properties
	config = new Properties();
	try (FileInputStream in = new FileInputStream(new File(System.getProperty("LIP6.propertiesFile")))) {
	    config.load(in);
	}  catch (Exception e) {
	    log.error("Unable to load configuration properties: " + e);
	}
    }
    public abstract void runTest();

}
