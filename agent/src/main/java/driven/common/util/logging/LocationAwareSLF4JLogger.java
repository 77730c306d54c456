package driven.common.util.logging;

import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LocationAwareLogger;

/**
 * An SLF4JLogger that names the given type as the logging class, so the host's log shows the
 * caller of that type as the location rather than this adapter.
 */
public class LocationAwareSLF4JLogger extends SLF4JLogger {

  private final String fqcn;

  /**
   * Returns null when SLF4J, a binding for it, or a location aware logger is absent.
   */
  public static Logger get(String name, Class type) {

    try {
      if (!isBound()) {
        return null;
      }

      org.slf4j.Logger logger = LoggerFactory.getLogger(name);

      // Only a LocationAwareLogger takes the fqcn argument that log() depends on.
      if (!(logger instanceof LocationAwareLogger)) {
        return null;
      }

      // A null type falls back to DrivenLogger, so the callers of DrivenLogger are reported as the
      // location.
      return new LocationAwareSLF4JLogger(logger, type == null ? DrivenLogger.class : type);
    } catch (LinkageError error) {
      // A missing SLF4J jar surfaces here as NoClassDefFoundError, which is a LinkageError, so the
      // caller gets null and can choose another logger.
      return null;
    }
  }

  private LocationAwareSLF4JLogger(org.slf4j.Logger logger, Class type) {

    super(logger);
    this.fqcn = type.getName();
  }

  @Override
  protected void log(int level, String format, Object[] arguments, Throwable throwable) {

    // formatted here: not every binding formats the arguments it is handed
    String message = MessageFormatter.arrayFormat(format, arguments).getMessage();

    ((LocationAwareLogger) logger).log(null, fqcn, level, message, null, throwable);
  }
}
