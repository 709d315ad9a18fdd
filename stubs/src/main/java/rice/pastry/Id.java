/* Small stand-in for the Pastry library (rice.*), written for lip6.bamboo from its callers. */
package rice.pastry;

import java.io.Serializable;
import java.math.BigInteger;

/** A 160-bit id on the ring of ids. */
public class Id implements rice.p2p.commonapi.Id, Comparable<Id> {
  static final BigInteger RING = BigInteger.ONE.shiftLeft(160);

  final BigInteger value;

  public Id(BigInteger value) {
    this.value = value.mod(RING);
  }

  /** Distance going clockwise from this id to id. */
  BigInteger clockwiseDistance(Id id) {
    return id.value.subtract(value).mod(RING);
  }

  /** The shorter way round the ring between this id and id. */
  public Distance distance(Id id) {
    BigInteger d = clockwiseDistance(id);
    return new Distance(d.min(RING.subtract(d)));
  }

  public Distance distanceFromId(Id id) {
    return distance(id);
  }

  /** True when id lies within half a ring clockwise of this id. */
  public boolean clockwise(Id id) {
    return clockwiseDistance(id).compareTo(RING.shiftRight(1)) < 0;
  }

  /** True when this id lies strictly inside the clockwise arc from ccw to cw. */
  public boolean isBetween(Id ccw, Id cw) {
    BigInteger d = ccw.clockwiseDistance(this);
    return d.signum() > 0 && d.compareTo(ccw.clockwiseDistance(cw)) < 0;
  }

  public int compareTo(Id id) {
    return value.compareTo(id.value);
  }

  public boolean equals(Object o) {
    return o instanceof Id && value.equals(((Id) o).value);
  }

  public int hashCode() {
    return value.hashCode();
  }

  public String toString() {
    return String.format("<0x%040X>", value).substring(0, 9) + "..>";
  }

  /** A distance between two ids. */
  public static class Distance implements Comparable<Distance>, Serializable {
    final BigInteger value;

    Distance(BigInteger value) {
      this.value = value;
    }

    public int compareTo(Distance d) {
      return value.compareTo(d.value);
    }

    public String toString() {
      return String.format("%040X", value);
    }
  }
}
