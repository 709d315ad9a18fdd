/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.result;

import lip6.pastis.Name;

/** One directory entry. */
public class Entry {
  private final Name name;

  public Entry(Name name) {
    this.name = name;
  }

  public Name getName() {
    return name;
  }
}
