/*
 * Copies one key from a Properties object into JVM system properties, skipping absent or empty
 * values.
 */
package driven.agent.util;

import java.util.Properties;

public class PropertyUtil {

    public static void setSystemPropertyFrom(Properties properties, String key) {
        String value = properties.getProperty(key);

        if (!StringUtil.isEmpty(value)) {
            System.setProperty(key, value);
        }
    }
}
