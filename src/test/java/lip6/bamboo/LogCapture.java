/*
 * Collects the rendered message of every log event on the root logger, in arrival order, from
 * construction until close. Tests open it with try-with-resources, so the appender is removed even
 * when an assertion fails.
 */
package lip6.bamboo;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Collects the messages logged while it is open, for tests to wait on. */
class LogCapture extends AppenderSkeleton implements AutoCloseable {
  private final List<String> messages = new ArrayList<String>();

  LogCapture() {
    Logger.getRootLogger().addAppender(this);
  }

  protected synchronized void append(LoggingEvent event) {
    messages.add(event.getRenderedMessage());
  }

  /** The first message containing part, waiting up to ms for it. */
  synchronized String await(String part, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (true) {
      for (String m : messages)
        if (m.contains(part))
          return m;
      long left = end - System.currentTimeMillis();
      // With ms 0 the messages are scanned once and the test fails at once; this is for lines that
      // must already have been logged.
      if (left <= 0)
        fail("no log message containing \"" + part + "\"");
      // wait gives up the monitor, which log4j's doAppend also holds while it calls append.
      // Nothing notifies, so new messages are seen by polling at most every 100 ms.
      wait(Math.min(left, 100));
    }
  }

  public void close() {
    Logger.getRootLogger().removeAppender(this);
  }

  public boolean requiresLayout() {
    return false;
  }
}
