/*
 * Continuation for creating one key: a result reports the key to PastTest through
 * registerRandomKeyCreated, while an exception is only logged, so that key is never registered.
 */
package lip6.bamboo;

import org.apache.log4j.Logger;

import rice.Continuation;
import rice.p2p.commonapi.Id;

class RandomKeyCreateContinuation implements Continuation {
    static Logger log = Logger.getLogger(RandomKeyCreateContinuation.class);

    PastTest test;
    Id key;

    RandomKeyCreateContinuation(PastTest test, Id key) {
	this.test = test;
	this.key = key;
    }

    public void receiveResult(Object result) {
	test.registerRandomKeyCreated(key);
    }

    public void receiveException(Exception e) {
	log.info("RandomKeyCreateContinuation got exception: " + e);
    }
}
