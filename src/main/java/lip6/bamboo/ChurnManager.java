package lip6.bamboo;

import java.util.Date;

import org.apache.log4j.Logger;

public class ChurnManager extends PoissonProcess {
    
    ControllerImpl controller;
    
    static Logger log = Logger.getLogger(ChurnManager.class);
    
    /**
     * Read once when the class loads, in milliseconds; if the LIP6.maxMethodTime property is
     * missing or not an integer, loading the class fails.
     */
    final static int MAX_METHOD_TIME = 
        new Integer(System.getProperty("LIP6.maxMethodTime")).intValue();
    
    
    /**
     * Save the controller class for later use
     *
     * @param controller The controller
     * @param rate The churn rate
     */
    public ChurnManager(ControllerImpl controller,double rate) {
        super(rate);
        this.controller = controller;
    }
    
    /**
     * Code to churn out some nodes when the next churn event occurs.
     * Need to wrap the code in a try-catch block to make sure that
     * exceptions aren't raised.
     *
     */
    @Override
    public synchronized void doEvent() {        
        
        // Synchronized so that churn events run one at a time. Any exception from churnNode is
        // logged here and does not leave doEvent.
        Date start = new Date();
        
        try {
            controller.churnNode();
        } catch (Exception e) {
            log.error("Error churning node: "+e);
            e.printStackTrace();
        }
        
        // Warns when a single churn takes longer than MAX_METHOD_TIME.
        long elapsed_time = (new Date()).getTime() - start.getTime();
        if (elapsed_time > ChurnManager.MAX_METHOD_TIME) {
            log.warn("executeChurn took "+elapsed_time+" ms.");
        }
    }
    
    /**
     * Set the rate of churning to correspond to a specified median lifetime
     *
     * @param nitems Number of items, used to calculate rate from nodes
     * @param medianLifetime The median lifetime
     */
    public void setRateForLifetime(int nitems, double medianLifetime) {
        
        // rate = nitems * ln(2) / medianLifetime
        double churnRate = nitems * Math.log(2.0) / medianLifetime;
        
        log.debug("Using rate of "+churnRate+" to obtain a median lifetime "+
                " of "+medianLifetime+" with "+nitems+" items");
        // For exponential lifetimes, each item leaves at rate churnRate/nitems, whose median
        // lifetime is ln 2 divided by that rate. For example, 100 items and a median of 3600 give
        // about 0.0193 events per time unit; a median of 0 gives an infinite rate.
        setRate(churnRate);
    }
}
