/* Small stand-in for the pastis file system, written for lip6.bamboo from its callers. */
package lip6.pastis.sec;

/** Security manager; this stand-in checks nothing. */
public class SecMan {
}
