/*
 * Reads entries of a property map as strings, longs, ints or booleans; a Properties map is read
 * through getProperty, so its defaults are found too.
 */
package driven.common.util.property;

import java.util.Map;
import java.util.Properties;

/**
 * Typed lookups; a missing or empty value gives the default.
 */
public class PropertyUtil {

    public static String getProperty(Map<Object, Object> properties, String key) {
        if (properties instanceof Properties) {
            return ((Properties) properties).getProperty(key);
        }

        // Any other map is looked up directly and its value turned to a String.
        Object value = properties.get(key);

        return value == null ? null : value.toString();
    }

    public static long getLongProperty(Map<Object, Object> properties, String key, long defaultValue) {
        String value = getProperty(properties, key);

        // Blanks are trimmed before parsing, so " 42 " gives 42; a value that is not a number
        // throws NumberFormatException.
        return isEmpty(value) ? defaultValue : Long.parseLong(value.trim());
    }

    public static int getIntProperty(Map<Object, Object> properties, String key, int defaultValue) {
        String value = getProperty(properties, key);

        return isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public static boolean getBooleanProperty(Map<Object, Object> properties, String key, boolean defaultValue) {
        String value = getProperty(properties, key);

        // Anything but "true", ignoring case, parses as false rather than as the default.
        return isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
