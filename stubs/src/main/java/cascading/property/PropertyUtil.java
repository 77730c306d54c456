/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: property lookups, falling back to the JVM's system properties.
 */
package cascading.property;

import java.util.Map;

public class PropertyUtil {

  public static String getProperty(Map<Object, Object> properties, String key) {
    return getProperty(properties, key, null);
  }

  public static String getProperty(Map<Object, Object> properties, String key, String defaultValue) {
    Object value = properties == null ? null : properties.get(key);

    if (value == null) {
      value = System.getProperty(key);
    }

    return value == null ? defaultValue : value.toString();
  }

  public static void setProperty(Map<Object, Object> properties, String key, String value) {
    if (value == null || value.isEmpty()) {
      return;
    }

    properties.put(key, value);
  }
}
