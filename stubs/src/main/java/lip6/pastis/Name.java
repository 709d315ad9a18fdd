/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis;

/** A name inside a directory. */
public class Name {
  private final String name;

  public Name(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
