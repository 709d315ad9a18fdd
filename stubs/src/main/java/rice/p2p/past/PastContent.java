/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.p2p.past;

import java.io.Serializable;

import rice.p2p.commonapi.Id;

/** Content kept in PAST under its id. */
public interface PastContent extends Serializable {
  /** The content to store over existingContent, or null to refuse the insert. */
  PastContent checkInsert(Id id, PastContent existingContent) throws PastException;

  PastContentHandle getHandle(Past local);

  Id getId();

  boolean isMutable();
}
