/*
 * A level-by-level logging contract: for trace, debug, info, warn and error there is an enabled
 * check and five ways to log, from a plain message to one, two or many format arguments and a
 * message with a throwable. Four setters switch the gating an implementation applies before
 * anything is written.
 */
package driven.common.util.logging;

/**
 * What DrivenLogger logs through: SLF4J when the host has it, else a StreamLogger.
 */
public interface Logger {

  /**
   * In SLF4JLogger the switches are read on every enabled check, so a change takes effect on the
   * next call.
   */
  void setIsTraceLogging(boolean isTraceLogging);

  void setIsDebugLogging(boolean isDebugLogging);

  /**
   * In SLF4JLogger, forced logging outweighs disabled logging, so with both set logging stays on.
   */
  void setIsDisableLogging(boolean isDisableLogging);

  void setIsForcedLogging(boolean isForcedLogging);

  boolean isTraceEnabled();

  void trace(String msg);

  void trace(String format, Object arg);

  void trace(String format, Object arg1, Object arg2);

  void trace(String format, Object... arguments);

  void trace(String msg, Throwable t);

  boolean isDebugEnabled();

  void debug(String msg);

  void debug(String format, Object arg);

  void debug(String format, Object arg1, Object arg2);

  void debug(String format, Object... arguments);

  void debug(String msg, Throwable t);

  boolean isInfoEnabled();

  void info(String msg);

  void info(String format, Object arg);

  void info(String format, Object arg1, Object arg2);

  void info(String format, Object... arguments);

  void info(String msg, Throwable t);

  boolean isWarnEnabled();

  void warn(String msg);

  void warn(String format, Object arg);

  void warn(String format, Object arg1, Object arg2);

  void warn(String format, Object... arguments);

  void warn(String msg, Throwable t);

  boolean isErrorEnabled();

  void error(String msg);

  void error(String format, Object arg);

  void error(String format, Object arg1, Object arg2);

  void error(String format, Object... arguments);

  void error(String msg, Throwable t);
}
