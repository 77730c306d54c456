/*
 * Adapts the Logger contract to an SLF4J logger: each public call builds an argument array and
 * hands it to logIf, which calls log only when the matching enabled check passes. Those checks
 * combine the four switches here with SLF4J's own level settings. log maps a LocationAwareLogger
 * level constant to the SLF4J method of that level, and a subclass may override log to change how
 * the message is written.
 */
package driven.common.util.logging;

import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLoggerFactory;
import org.slf4j.spi.LocationAwareLogger;

/**
 * Logs through the host's SLF4J. Disabled logging is silent unless forced; debug and trace go
 * through only when turned on here too.
 */
public class SLF4JLogger implements Logger {

  /**
   * Protected so a subclass's log can reach the underlying SLF4J logger, as
   * LocationAwareSLF4JLogger does by casting it.
   */
  protected final org.slf4j.Logger logger;

  /**
   * All four switches start false, so only info, warn and error pass until trace or debug logging
   * is turned on.
   */
  private boolean isTraceLogging;
  private boolean isDebugLogging;
  private boolean isDisableLogging;
  private boolean isForcedLogging;

  /**
   * Returns null when SLF4J, or a binding for it, is absent.
   */
  public static Logger get(String name) {

    // LinkageError covers SLF4J classes that are missing or incompatible on the host's classpath;
    // the caller gets null instead of an error.
    try {
      if (!isBound()) {
        return null;
      }

      return new SLF4JLogger(LoggerFactory.getLogger(name));
    } catch (LinkageError error) {
      return null;
    }
  }

  /**
   * SLF4J falls back to a NOPLoggerFactory when it finds no binding, and that factory's loggers
   * write nothing.
   */
  static boolean isBound() {

    return !(LoggerFactory.getILoggerFactory() instanceof NOPLoggerFactory);
  }

  protected SLF4JLogger(org.slf4j.Logger logger) {

    this.logger = logger;
  }

  /**
   * Every call ends here; the level is one of LocationAwareLogger's.
   */
  protected void log(int level, String format, Object[] arguments, Throwable throwable) {

    // SLF4J treats a Throwable in the last argument slot, unused by the format, as the exception
    // to log, so it is appended there. Example: format "x={}", arguments [5] and throwable e give
    // [5, e], logged as x=5 with e's stack trace.
    Object[] all = arguments;
    if (throwable != null) {
      all = new Object[arguments.length + 1];
      System.arraycopy(arguments, 0, all, 0, arguments.length);
      all[arguments.length] = throwable;
    }

    // Any level other than the four named cases, ERROR_INT among them, goes to error.
    switch (level) {
      case LocationAwareLogger.TRACE_INT:
        logger.trace(format, all);
        break;
      case LocationAwareLogger.DEBUG_INT:
        logger.debug(format, all);
        break;
      case LocationAwareLogger.INFO_INT:
        logger.info(format, all);
        break;
      case LocationAwareLogger.WARN_INT:
        logger.warn(format, all);
        break;
      default:
        logger.error(format, all);
    }
  }

  /**
   * Example: disabled true and forced false gives false; disabled true and forced true gives true.
   */
  private boolean isActive() {

    return !isDisableLogging || isForcedLogging;
  }

  /**
   * The argument array is already built by the caller even when this check fails.
   */
  private void logIf(boolean enabled, int level, String format, Object[] arguments, Throwable throwable) {

    if (enabled) {
      log(level, format, arguments, throwable);
    }
  }

  @Override
  public void setIsTraceLogging(boolean isTraceLogging) {

    this.isTraceLogging = isTraceLogging;
  }

  @Override
  public void setIsDebugLogging(boolean isDebugLogging) {

    this.isDebugLogging = isDebugLogging;
  }

  @Override
  public void setIsDisableLogging(boolean isDisableLogging) {

    this.isDisableLogging = isDisableLogging;
  }

  @Override
  public void setIsForcedLogging(boolean isForcedLogging) {

    this.isForcedLogging = isForcedLogging;
  }

  @Override
  public boolean isTraceEnabled() {

    // Trace needs all three: active, trace switched on here, and the SLF4J logger at trace level.
    return isActive() && isTraceLogging && logger.isTraceEnabled();
  }

  @Override
  public void trace(String msg) {

    // A plain message still goes through as a format with no arguments, so a literal {} in it is
    // left as it is.
    logIf(isTraceEnabled(), LocationAwareLogger.TRACE_INT, msg, new Object[0], null);
  }

  @Override
  public void trace(String format, Object arg) {

    logIf(isTraceEnabled(), LocationAwareLogger.TRACE_INT, format, new Object[]{arg}, null);
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {

    logIf(isTraceEnabled(), LocationAwareLogger.TRACE_INT, format, new Object[]{arg1, arg2}, null);
  }

  @Override
  public void trace(String format, Object... arguments) {

    logIf(isTraceEnabled(), LocationAwareLogger.TRACE_INT, format, arguments, null);
  }

  @Override
  public void trace(String msg, Throwable t) {

    // The throwable ends up as the only element of the array log builds, which SLF4J reads as the
    // exception.
    logIf(isTraceEnabled(), LocationAwareLogger.TRACE_INT, msg, new Object[0], t);
  }

  @Override
  public boolean isDebugEnabled() {

    // Trace logging also opens debug, so setting isTraceLogging alone gives both trace and debug,
    // given SLF4J allows them.
    return isActive() && (isDebugLogging || isTraceLogging) && logger.isDebugEnabled();
  }

  @Override
  public void debug(String msg) {

    logIf(isDebugEnabled(), LocationAwareLogger.DEBUG_INT, msg, new Object[0], null);
  }

  @Override
  public void debug(String format, Object arg) {

    logIf(isDebugEnabled(), LocationAwareLogger.DEBUG_INT, format, new Object[]{arg}, null);
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {

    logIf(isDebugEnabled(), LocationAwareLogger.DEBUG_INT, format, new Object[]{arg1, arg2}, null);
  }

  @Override
  public void debug(String format, Object... arguments) {

    logIf(isDebugEnabled(), LocationAwareLogger.DEBUG_INT, format, arguments, null);
  }

  @Override
  public void debug(String msg, Throwable t) {

    logIf(isDebugEnabled(), LocationAwareLogger.DEBUG_INT, msg, new Object[0], t);
  }

  @Override
  public boolean isInfoEnabled() {

    // Info, warn and error have no switch of their own here; only disabling, undone by forcing,
    // and SLF4J's level hold them back.
    return isActive() && logger.isInfoEnabled();
  }

  @Override
  public void info(String msg) {

    logIf(isInfoEnabled(), LocationAwareLogger.INFO_INT, msg, new Object[0], null);
  }

  @Override
  public void info(String format, Object arg) {

    logIf(isInfoEnabled(), LocationAwareLogger.INFO_INT, format, new Object[]{arg}, null);
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {

    logIf(isInfoEnabled(), LocationAwareLogger.INFO_INT, format, new Object[]{arg1, arg2}, null);
  }

  @Override
  public void info(String format, Object... arguments) {

    logIf(isInfoEnabled(), LocationAwareLogger.INFO_INT, format, arguments, null);
  }

  @Override
  public void info(String msg, Throwable t) {

    logIf(isInfoEnabled(), LocationAwareLogger.INFO_INT, msg, new Object[0], t);
  }

  @Override
  public boolean isWarnEnabled() {

    return isActive() && logger.isWarnEnabled();
  }

  @Override
  public void warn(String msg) {

    logIf(isWarnEnabled(), LocationAwareLogger.WARN_INT, msg, new Object[0], null);
  }

  @Override
  public void warn(String format, Object arg) {

    logIf(isWarnEnabled(), LocationAwareLogger.WARN_INT, format, new Object[]{arg}, null);
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {

    logIf(isWarnEnabled(), LocationAwareLogger.WARN_INT, format, new Object[]{arg1, arg2}, null);
  }

  @Override
  public void warn(String format, Object... arguments) {

    logIf(isWarnEnabled(), LocationAwareLogger.WARN_INT, format, arguments, null);
  }

  @Override
  public void warn(String msg, Throwable t) {

    logIf(isWarnEnabled(), LocationAwareLogger.WARN_INT, msg, new Object[0], t);
  }

  @Override
  public boolean isErrorEnabled() {

    return isActive() && logger.isErrorEnabled();
  }

  @Override
  public void error(String msg) {

    logIf(isErrorEnabled(), LocationAwareLogger.ERROR_INT, msg, new Object[0], null);
  }

  @Override
  public void error(String format, Object arg) {

    logIf(isErrorEnabled(), LocationAwareLogger.ERROR_INT, format, new Object[]{arg}, null);
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {

    logIf(isErrorEnabled(), LocationAwareLogger.ERROR_INT, format, new Object[]{arg1, arg2}, null);
  }

  @Override
  public void error(String format, Object... arguments) {

    logIf(isErrorEnabled(), LocationAwareLogger.ERROR_INT, format, arguments, null);
  }

  @Override
  public void error(String msg, Throwable t) {

    logIf(isErrorEnabled(), LocationAwareLogger.ERROR_INT, msg, new Object[0], t);
  }
}
