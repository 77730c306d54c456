package driven.common.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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

    assertEquals("[test-logger] sent 2 of 3" + System.lineSeparator(), printed);
  }

  @Test
  public void failureIsReportedToTheHandler() {
    boolean[] failed = {false};

    try {
      String printed = capture(() -> {
        DrivenLogger logger = DrivenLogger.initLogger("failing", false, false, false, () -> failed[0] = true);
        logger.failure("broken {}", "here");
      });

      assertTrue(failed[0]);
      assertTrue(printed.contains("[failing] broken here"));
      assertTrue(printed.contains("disabling failing!"));
    } finally {
      DrivenLogger.LOG = DrivenLogger.DEFAULT;
    }
  }
}
