package driven.common.util.logging;

import driven.common.util.StringUtil;
import driven.common.util.ThrowableUtil;

public class DrivenLogger {

  public static final String DRIVEN = "driven";
  public static final String DRIVEN_PLUGIN = "driven-plugin";
  public static final String DRIVEN_AGENT = "driven-agent";
  public static final String DRIVEN_CLIENT = "driven-client";
  public static final String DRIVEN_SERVER = "driven-server";

  public static final DrivenLogger DEFAULT = new DrivenLogger();

  public static final String DEFAULT_NAME = DRIVEN;
  private static final int LOG_NAME_MAX = 25;
  public static final String THROWABLE_FORMAT = ": {}: {}";

  /**
   * Volatile so a logger swapped in by initLogger is seen by all threads; the DEFAULT instance
   * reads its settings from system properties.
   */
  public static volatile DrivenLogger LOG = DEFAULT;

  private Logger logger;

  public static DrivenLogger Log() {

    return LOG;
  }

  public static boolean isDefault() {

    // True only while initLogger has never replaced LOG and the default name was not overridden
    // through the driven.logger.name property.
    return LOG == DEFAULT && DEFAULT.name.equals(DRIVEN);
  }

  public static DrivenLogger initLogger(String name) {

    return initLogger(name, false, false, false, null);
  }

  public static DrivenLogger initLogger(boolean isDisableLogging, boolean isDebugLogging, boolean isForcedLogging) {

    return initLogger(DRIVEN, isDisableLogging, isDebugLogging, isForcedLogging);
  }

  public static DrivenLogger initLogger(String name,
                                        boolean isDisableLogging,
                                        boolean isDebugLogging,
                                        boolean isForcedLogging) {

    return initLogger(name, isDisableLogging, isDebugLogging, isForcedLogging, null);
  }

  public static DrivenLogger initLogger(String name,
                                        boolean isDisableLogging,
                                        boolean isDebugLogging,
                                        boolean isForcedLogging,
                                        FailureHandler failureHandler) {

    if (!StringUtil.isEmpty(name)) {
      // Stored as system properties so the private no-argument constructor, used for DEFAULT,
      // picks the same settings up.
      System.getProperties().setProperty("driven.logger.name", name);
    }

    System.getProperties().setProperty("driven.logger.isDisableLogging", Boolean.toString(isDisableLogging));
    System.getProperties().setProperty("driven.logger.isDebugLogging", Boolean.toString(isDebugLogging));
    System.getProperties().setProperty("driven.logger.isForcedLogging", Boolean.toString(isForcedLogging));

    LOG = new DrivenLogger(name, isDisableLogging, isDebugLogging, isForcedLogging, failureHandler);

    return LOG;
  }

  public static DrivenLogger asNested(String name) {

    return asNested(name, LOG);
  }

  public static DrivenLogger asNested(String name, DrivenLogger logger) {

    // Type and inherited levels come from the global LOG, not from the given logger; only the name
    // prefix comes from it, e.g. "driven" and "io" give "driven.io".
    return new DrivenLogger(logger.name + "." + name, LOG.type, LOG);
  }

  public static DrivenLogger as(String name) {

    return as(name, DrivenLogger.class);
  }

  public static DrivenLogger as(String name, Class type) {

    return new DrivenLogger(name, type, LOG);
  }

  private boolean isTraceLogging = false;
  private boolean isDebugLogging = false;
  private boolean isDisableLogging = false;
  private boolean isForcedLogging = false;
  private String name = DRIVEN;
  private Class type = DrivenLogger.class;
  private FailureHandler failureHandler;

  protected DrivenLogger(String name, Class type, DrivenLogger drivenLogger) {

    if (!StringUtil.isEmpty(name)) {
      this.name = name;
    }
    if (type != null) {
      this.type = type;
    }

    // Without a parent the logger keeps the default levels and has no failure handler.
    if (drivenLogger == null) {
      return;
    }

    this.failureHandler = drivenLogger.failureHandler;
    // Copies the parent's levels, which also creates the underlying Logger now.
    this.setLogLevel(drivenLogger.isDebugLogging, drivenLogger.isDisableLogging, drivenLogger.isForcedLogging);
  }

  protected DrivenLogger(String name,
                         boolean isDisableLogging,
                         boolean isDebugLogging,
                         boolean isForcedLogging,
                         FailureHandler failureHandler) {

    if (!StringUtil.isEmpty(name)) {
      this.name = name;
    }

    this.failureHandler = failureHandler;
    setLogLevel(isDebugLogging, isDisableLogging, isForcedLogging);
  }

  protected DrivenLogger(String name, boolean isDisableLogging, boolean isDebugLogging, boolean isForcedLogging) {

    if (!StringUtil.isEmpty(name)) {
      this.name = name;
    }

    setLogLevel(isDebugLogging, isDisableLogging, isForcedLogging);
  }

  protected DrivenLogger(boolean isDisableLogging, boolean isDebugLogging, boolean isForcedLogging) {

    setLogLevel(isDebugLogging, isDisableLogging, isForcedLogging);
  }

  private DrivenLogger() {

    this.name = System.getProperties().getProperty("driven.logger.name", this.name);

    this.isDisableLogging = Boolean.getBoolean("driven.logger.isDisableLogging");
    this.isDebugLogging = Boolean.getBoolean("driven.logger.isDebugLogging");
    this.isForcedLogging = Boolean.getBoolean("driven.logger.isForcedLogging");
    setLogLevel(isDebugLogging, isDisableLogging, isForcedLogging);
  }

  public DrivenLogger with(Class type) {

    return new DrivenLogger(name, type, this);
  }

  /**
   * Created lazily and synchronized so that concurrent callers share a single Logger instance per
   * DrivenLogger.
   */
  synchronized
  Logger getLogger() {

    if (logger == null) {
      logger = createLogger(name, type);
    }

    return logger;
  }

  private Logger createLogger(String name, Class type) {

    // Falls back from the location-aware SLF4J logger to plain SLF4J and then to System.out
    // printing when neither is returned.
    Logger logger = LocationAwareSLF4JLogger.get(name, type);
    if (logger == null) {
      logger = SLF4JLogger.get(name);
    }
    if (logger == null) {
      logger = new StreamLogger(this, System.out);
    }

    return logger;
  }

  public void setLogLevel(boolean isDebugLogging, boolean isDisableLogging, boolean isForcedLogging) {

    // Disable is set before debug and forced; each setter pushes its value straight to the
    // underlying Logger.
    setDisableLogging(isDisableLogging);
    setDebugLogging(isDebugLogging);
    setForcedLogging(isForcedLogging);
  }

  public void setForcedLogging(boolean isForcedLogging) {

    this.isForcedLogging = isForcedLogging;
    getLogger().setIsForcedLogging(isForcedLogging);
  }

  public void setTraceLogging(boolean isTraceLogging) {

    this.isTraceLogging = isTraceLogging;
    getLogger().setIsTraceLogging(isTraceLogging);
  }

  public void setDebugLogging(boolean isDebugLogging) {

    this.isDebugLogging = isDebugLogging;
    getLogger().setIsDebugLogging(isDebugLogging);
  }

  public void setDisableLogging(boolean isDisableLogging) {

    this.isDisableLogging = isDisableLogging;
    getLogger().setIsDisableLogging(isDisableLogging);
  }

  private String getName() {

    return name;
  }

  public final boolean isTraceEnabled() {

    return getLogger().isTraceEnabled();
  }

  public final boolean isDebugEnabled() {

    return getLogger().isDebugEnabled();
  }

  public final boolean isInfoEnabled() {

    return getLogger().isInfoEnabled();
  }

  public void trace(String message, Object... arguments) {

    getLogger().trace(message, arguments);
  }

  public void debug(String message, Object argument) {

    getLogger().debug(message, argument);
  }

  public void debug(String message, Object... arguments) {

    getLogger().debug(message, arguments);
  }

  public void info(String message, Object... arguments) {

    getLogger().info(message, arguments);
  }

  public void warn(String message) {

    getLogger().warn(message);
  }

  public void warn(String message, Throwable throwable) {

    // The warning shows only the throwable's class and message; the full stack trace goes out only
    // at debug level.
    getLogger().warn(message + THROWABLE_FORMAT, throwable.getClass().getSimpleName(), throwable.getMessage());
    getLogger().debug(message, throwable);
  }

  public void warn(String message, Object arg, Throwable throwable) {

    getLogger().warn(message + THROWABLE_FORMAT, arg, throwable.getClass().getSimpleName(), throwable.getMessage());
    getLogger().debug(message, arg, throwable);
  }

  public void warn(String message, Object arg1, Object arg2, Throwable throwable) {

    getLogger()
        .warn(message + THROWABLE_FORMAT, arg1, arg2, throwable.getClass().getSimpleName(), throwable.getMessage());
    getLogger().debug(message, arg1, arg2, throwable);
  }

  public void warn(String message, Object... arguments) {

    // A trailing Throwable is dropped from the warn arguments so it is not formatted as a value;
    // it is kept for the debug call.
    if (this.isLastThrowable(arguments)) {
      getLogger().warn(message, this.findArguments(arguments));
      getLogger().debug(message, arguments);
    }
    else {
      getLogger().warn(message, arguments);
    }
  }

  public void error(String message, Throwable throwable) {

    getLogger().error(message + THROWABLE_FORMAT, throwable.getClass().getSimpleName(), throwable.getMessage());
    getLogger().debug(message, throwable);
  }

  public void error(String message, Object arg, Throwable throwable) {

    getLogger().error(message + THROWABLE_FORMAT, arg, throwable.getClass().getSimpleName(), throwable.getMessage());
    getLogger().debug(message, arg, throwable);
  }

  public void error(String message, Object arg1, Object arg2, Throwable throwable) {

    getLogger()
        .error(message + THROWABLE_FORMAT, arg1, arg2, throwable.getClass().getSimpleName(), throwable.getMessage());
    getLogger().debug(message, arg1, arg2, throwable);
  }

  public void error(String message, Object... arguments) {

    if (this.isLastThrowable(arguments)) {
      getLogger().error(message, this.findArguments(arguments));
      getLogger().debug(message, arguments);
    }
    else {
      getLogger().error(message, arguments);
    }
  }

  public void failure(String message, Throwable throwable) {

    error(message, throwable);
    onFailure();
  }

  public void failure(String message, Object... arguments) {

    error(message, arguments);
    onFailure();
  }

  public void failureWithCause(String message, Throwable throwable) {

    // The root cause is logged separately only when it differs from the throwable itself.
    Throwable cause = ThrowableUtil.getRootCause(throwable);
    getLogger().error(message + ": {}", throwable.getMessage());
    if (cause != null && cause != throwable) {
      getLogger().error(message + ": caused by: {}", cause.getMessage());
    }
    getLogger().debug(message, throwable);
    if (cause != null && cause != throwable) {
      getLogger().debug(message + ": caused by", cause);
    }
    onFailure();
  }

  protected String getPrefix() {

    return "[" + DrivenLogger.truncate(getName(), LOG_NAME_MAX) + "] ";
  }

  private void onFailure() {

    getLogger().error("disabling {}!", getName());
    if (failureHandler != null) {
      failureHandler.onFailure();
    }
    // After a failure, logging is disabled unless debug logging is on; the handler runs first and
    // the forced setting is kept.
    if (!isDebugLogging) {
      setLogLevel(false, true, isForcedLogging);
    }
  }

  private Object[] findArguments(Object[] arguments) {

    // Callers must pass at least one argument; isLastThrowable guarantees this before the call.
    Object[] objects = new Object[arguments.length - 1];
    System.arraycopy(arguments, 0, objects, 0, objects.length);

    return objects;
  }

  private boolean isLastThrowable(Object[] arguments) {

    if (arguments.length == 0) {
      return false;
    }

    return arguments[arguments.length - 1] instanceof Throwable;
  }

  public static String truncate(String string, int maxSize) {

    string = toNull(string);
    // A null string becomes empty. Longer strings are cut to maxSize - 3 characters plus "...",
    // e.g. maxSize 25 yields 22 characters and "...", 25 in all; maxSize must be at least 3.
    if (string.length() <= maxSize) {
      return string;
    }

    return String.format("%s...", string.subSequence(0, maxSize - 3));
  }

  /**
   * Despite the name, null maps to an empty string, not to null.
   */
  public static String toNull(Object object) {

    if (object == null) {
      return "";
    }

    return object.toString();
  }

  @Override
  public String toString() {

    final StringBuilder sb = new StringBuilder("DrivenLogger{");
    sb.append("logger=").append(getLogger().getClass().getSimpleName());
    sb.append(", isDebugLogging=").append(isDebugLogging);
    sb.append(", isDisableLogging=").append(isDisableLogging);
    sb.append(", isForcedLogging=").append(isForcedLogging);
    sb.append(", name='").append(name).append('\'');
    sb.append(", type=").append(type.getName());
    sb.append(", failureHandler=").append(failureHandler);
    sb.append('}');
    return sb.toString();
  }


  public interface FailureHandler {

    void onFailure();
  }
}
