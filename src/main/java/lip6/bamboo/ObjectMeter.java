package lip6.bamboo;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * getObjectSize returns serialization time in milliseconds, not a byte count.
 */
public class ObjectMeter {

  /**
   * Measures the time taken to serialize the supplied object.
   *
   * @param  object  the object to be metered
   * @return  the serialization time in milliseconds; -1 if the object
   *          is null or serialization fails
   */
  public static long getObjectSize (Object object) {
    ByteArrayOutputStream baos;
    ObjectOutputStream oos;
    Date start;  // cpu profiling

    if (object == null) {
      System.err.println("Object is null. Cannot measure.");
      return -1;
    }

    try {

      // create streams
      baos = new ByteArrayOutputStream ();
      oos = new ObjectOutputStream (baos);

      // profile cpu
      start = new Date();

      // write object
      oos.writeObject (object);

      // retrieve serialized object
      baos.toByteArray();

      // done with streams
      oos.close(); baos.close();
    
      // end profiling
      Date end = new Date();

      // Timing covers writeObject, toByteArray and closing the streams. Date has millisecond
      // resolution, so small objects often measure 0.
      return end.getTime() - start.getTime();
    } catch (Exception e) {
      // A non-serializable object fails here and returns -1, the same as null input.
      e.printStackTrace();
      return -1;
    }
  }
}
