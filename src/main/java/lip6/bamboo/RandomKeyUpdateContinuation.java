/*
 * Continuation for updating one key: a result reports the key to PastTest through
 * registerRandomKeyUpdated, while an exception is only logged, so that key is never registered.
 */
package lip6.bamboo;

import org.apache.log4j.Logger;

import rice.Continuation;
import rice.p2p.commonapi.Id;

class RandomKeyUpdateContinuation implements Continuation {
    static Logger log = Logger.getLogger(RandomKeyUpdateContinuation.class);

    PastTest test;
    Id key;

    RandomKeyUpdateContinuation(PastTest test, Id key) {
	this.test = test;
	this.key = key;
    }

    public void receiveResult(Object result) {
	test.registerRandomKeyUpdated(key);
    }

    public void receiveException(Exception e) {
	log.info("RandomKeyUpdateContinuation got exception: " + e);
    }
}
