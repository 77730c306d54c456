package driven.common.util.logging;

import java.io.PrintStream;

/**
 * Fallback logger that prints to a stream with the DrivenLogger name prefix. Forced logging is
 * ignored and trace is never enabled.
 */
public class StreamLogger implements Logger {

  private final DrivenLogger drivenLogger;
  private final PrintStream out;

  private boolean isTraceLogging;
  private boolean isDebugLogging;
  private boolean isDisableLogging;


  public StreamLogger(DrivenLogger drivenLogger, PrintStream out) {

    this.drivenLogger = drivenLogger;
    this.out = out;
  }

  private void print(String msg, Object... args) {

    // Nothing prints while logging is disabled, as isInfoEnabled reports.
    if (isDisableLogging) {
      return;
    }

    if (args.length > 0) {
      // Each SLF4J "{}" placeholder becomes "%s" for String.format, after a literal "%" is
      // escaped. With no arguments the message is printed as is.
      msg = String.format(msg.replace("%", "%%").replaceAll("\\{\\}", "%s"), args);
    }

    out.println(drivenLogger.getPrefix() + msg);
  }

  @Override
  public void setIsTraceLogging(boolean isTraceLogging) {

    this.isTraceLogging = isTraceLogging;
    // Enabling trace also turns on debug, and disabling trace turns debug off.
    this.setIsDebugLogging(isTraceLogging);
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

  }

  @Override
  public boolean isTraceEnabled() {

    return false;
  }

  @Override
  public void trace(String msg) {

    throw new UnsupportedOperationException();
  }

  @Override
  public void trace(String format, Object arg) {

    throw new UnsupportedOperationException();
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {

    throw new UnsupportedOperationException();
  }

  @Override
  public void trace(String format, Object... arguments) {

    throw new UnsupportedOperationException();
  }

  @Override
  public void trace(String msg, Throwable t) {

    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isDebugEnabled() {

    // Disable overrides debug, so debug prints only when debug is on and logging is not disabled.
    return !isDisableLogging && isDebugLogging;
  }

  @Override
  public void debug(String msg) {

    if (isDebugEnabled()) {
      print(msg);
    }
  }

  @Override
  public void debug(String format, Object arg) {

    if (isDebugEnabled()) {
      print(format, arg);
    }
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {

    if (isDebugEnabled()) {
      print(format, arg1, arg2);
    }
  }

  @Override
  public void debug(String format, Object... arguments) {

    if (isDebugEnabled()) {
      print(format, arguments);
    }
  }

  @Override
  public void debug(String msg, Throwable t) {

    if (isDebugEnabled()) {
      // Throws only when debug is enabled; otherwise the call is a silent no-op.
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public boolean isInfoEnabled() {

    return !isDisableLogging;
  }

  @Override
  public void info(String msg) {

    print(msg);
  }

  @Override
  public void info(String format, Object arg) {

    print(format, arg);
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {

    print(format, arg1, arg2);
  }

  @Override
  public void info(String format, Object... arguments) {

    print(format, arguments);
  }

  @Override
  public void info(String msg, Throwable t) {

    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isWarnEnabled() {

    return !isDisableLogging;
  }

  @Override
  public void warn(String msg) {

    print(msg);
  }

  @Override
  public void warn(String format, Object arg) {

    print(format, arg);
  }

  @Override
  public void warn(String format, Object... arguments) {

    print(format, arguments);
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {

    print(format, arg1, arg2);
  }

  @Override
  public void warn(String msg, Throwable t) {

    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isErrorEnabled() {

    return !isDisableLogging;
  }

  @Override
  public void error(String msg) {

    print(msg);
  }

  @Override
  public void error(String format, Object arg) {

    print(format, arg);
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {

    print(format, arg1, arg2);
  }

  @Override
  public void error(String format, Object... arguments) {

    print(format, arguments);
  }

  @Override
  public void error(String msg, Throwable t) {

    throw new UnsupportedOperationException();
  }
}
