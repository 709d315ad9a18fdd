/*
 * Immutable test content for the PAST storage layer: a block carries an id and an int value,
 * accepts insertion only when nothing is already stored under its id, and hands out a handle that
 * pairs its id with the local node.
 */
package lip6.bamboo;

import java.io.Serializable;

import org.apache.log4j.Logger;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastException;

class TestPastBlock implements PastContent, Serializable {
    
    Id id;
    int value;
    static Logger log = Logger.getLogger(TestPastBlock.class);
    
    public TestPastBlock(Id id, int value) {
	this.id = id;
	this.value = value;
    }
    public int getValue() {
	return value;
    }
    
    public Id getId() {
	return id;
    }
    
    /**
     * Returns null when existingContent is present and this block otherwise; the logs tell a
     * repeated insert or id collision apart from a first insert.
     */
    public PastContent checkInsert(Id id, PastContent existingContent)
	throws PastException {
	if (existingContent != null) {
	    log.warn("checkInsert: attempted to reinsert TestPastBlock or two block IDs collided;  ID was: " + id);
	    return null;
	} else {
	    log.debug("OK insert for " + id);
	    return this;
	}
    }

    public PastContentHandle getHandle(final Past local) {
	PastContentHandle contentHandle = new PastContentHandle() {

	    // Both fields are captured when the handle is built, so later calls return those same
	    // values.
	    private NodeHandle handle = local.getLocalNodeHandle();
	    private Id id = TestPastBlock.this.getId();
	    
		public Id getId() {
		    return id;
		}
		
		public NodeHandle getNodeHandle() {
		    return handle;
		}
	    };
	   
	    log.debug("Returning PastContentHandle = " + contentHandle);
	    return contentHandle;
    }

    /**
     * Always false: a block is never presented as updatable in place.
     */
    public boolean isMutable() {
	return false;
    }
   
}
