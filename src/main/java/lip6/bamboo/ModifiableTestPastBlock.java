package lip6.bamboo;

import rice.p2p.commonapi.Id;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastException;

/**
 * The same as TestPastBlock except this PAST object can be modified
 * after creation. Used for running the consistency test.
 */
class ModifiableTestPastBlock extends TestPastBlock {
  public ModifiableTestPastBlock(Id id, int value) {
    super(id, value);
  }

  /**
   * Permit inserts iff they represent a superseding version of the extant
   * content.
   */
  public PastContent 
  checkInsert(Id id, PastContent existingContent) throws PastException {
    // With nothing stored under the id, the insert always succeeds.
    if (existingContent == null) return this;
    int existingValue = ((ModifiableTestPastBlock)existingContent).getValue();
    // Only a strictly higher value replaces the stored block: replacing 5 with 5 is refused,
    // replacing it with 6 is accepted. The cast assumes the stored block is a
    // ModifiableTestPastBlock.
    if (existingValue >= this.value) {
      log.warn("checkInsert: attempted to overwrite a block with equal " +
        "or superior version  for key " + id);
      return null;
    } else {
      return this;
    }
  }

  public boolean isMutable() { return true; }
}
