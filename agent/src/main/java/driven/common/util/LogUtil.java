/*
 * Sets log4j logger levels through reflection, so this compiles without log4j. setDrivenLogLevel
 * applies one level to five fixed logger names, and setLogLevel maps three flags to a level.
 */
package driven.common.util;

public class LogUtil {

    public static void setDrivenLogLevel(String level) {
        setLog4jLevel("driven", level);
        setLog4jLevel("driven-plugin", level);
        setLog4jLevel("driven-agent", level);
        setLog4jLevel("driven-client", level);
        setLog4jLevel("driven-server", level);
    }

    /**
     * Flags are checked in order: disableLogging wins over isDebug, which wins over forcedLogging.
     * When all are false the level is left unchanged. A failure is reported on stderr only in
     * debug mode.
     */
    public static void setLogLevel(String clazz, final boolean disableLogging, final boolean isDebug, final boolean forcedLogging) {
        try {
            if (disableLogging) {
                setLog4jLevel(clazz, "OFF");
            } else if (isDebug) {
                setLog4jLevel(clazz, "DEBUG");
            } else if (forcedLogging) {
                setLog4jLevel(clazz, "INFO");
            }
        } catch (Exception ex) {
            if (isDebug) {
                System.err.println("-- WARN: unable to initialize log4j logger, check CLASSPATH --");
            }
        }
    }

    public static void setLog4jLevel(String loggerName, String level) {
        Object logger = ReflectUtil.invokeStaticMethodIfExists("org.apache.log4j.Logger", "getLogger", new Object[]{loggerName}, new Class[]{String.class});
        Object log4jLevel = ReflectUtil.invokeStaticMethodIfExists("org.apache.log4j.Level", "toLevel", new Object[]{level}, new Class[]{String.class});
        // Without log4j there is no level to set.
        if (log4jLevel == null) {
            return;
        }
        ReflectUtil.invokeInstanceMethodIfExists(logger, "setLevel", new Object[]{log4jLevel}, new Class[]{log4jLevel.getClass()});
    }


}
