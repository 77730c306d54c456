/*
 * capture swaps System.out for a buffer around a call and returns what was printed, restoring the
 * stream in a finally block even if the call throws. The tests check the fallback output format,
 * that the default constructor takes the debug flag from a system property, and that failure()
 * calls the handler given to initLogger. Tests that change global state, a system property or
 * DrivenLogger.LOG, restore it afterwards.
 */
package driven.common.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The test classpath has the SLF4J API but no binding for it, as a host without SLF4J logging.
 */
public class DrivenLoggerTest {

  private String capture(Runnable runnable) {
    PrintStream original = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      runnable.run();
    } finally {
      System.setOut(original);
    }
    return bytes.toString();
  }

  @Test
  public void fallsBackToTheStreamWithoutSLF4J() {
    String printed = capture(() -> DrivenLogger.as("test-logger").info("sent {} of {}", 2, 3));

    // Each {} is filled in order, and the line starts with the logger name in brackets and ends
    // with the platform line separator.
    assertEquals("[test-logger] sent 2 of 3" + System.lineSeparator(), printed);
    // a percent sign is text, not a format
    assertEquals("[test-logger] 50% sent" + System.lineSeparator(), capture(() -> DrivenLogger.as("test-logger").info("{}% sent", 50)));
  }

  @Test
  public void theDefaultLoggerTakesItsLevelsFromSystemProperties() throws Exception {
    // The no-argument constructor is reached by reflection and made accessible.
    Constructor<DrivenLogger> defaultLogger = DrivenLogger.class.getDeclaredConstructor();
    defaultLogger.setAccessible(true);
    // The old value is kept so that finally can restore it, or clear the property if it was unset.
    String debug = System.getProperty("driven.logger.isDebugLogging");
    System.setProperty("driven.logger.isDebugLogging", "true");

    try {
      String printed = capture(() -> {
        try {
          defaultLogger.newInstance().debug("checked {}", 1);
        } catch (ReflectiveOperationException exception) {
          throw new AssertionError(exception);
        }
      });

      // Only the end is checked, since the text before the message is not fixed here.
      assertTrue(printed, printed.endsWith("checked 1" + System.lineSeparator()));
    } finally {
      if (debug == null) {
        System.clearProperty("driven.logger.isDebugLogging");
      } else {
        System.setProperty("driven.logger.isDebugLogging", debug);
      }
    }
  }

  @Test
  public void failureIsReportedToTheHandler() {
    boolean[] failed = {false};

    try {
      String printed = capture(() -> {
        // The handler records its call in an array element, since a lambda can't assign a local
        // variable.
        DrivenLogger logger = DrivenLogger.initLogger("failing", false, false, false, () -> failed[0] = true);
        logger.failure("broken {}", "here");
      });

      assertTrue(failed[0]);
      assertTrue(printed.contains("[failing] broken here"));
      assertTrue(printed.contains("disabling failing!"));
    } finally {
      // LOG is set back to DEFAULT, in case initLogger replaced it, so later tests don't log
      // through the failing logger.
      DrivenLogger.LOG = DrivenLogger.DEFAULT;
    }
  }
}
