package driven.common.util.property;

import java.util.Map;
import java.util.Properties;

public class DrivenPropUtil {

    public static Properties translate(Map<Object, Object> properties) {
        return translate(properties, null);
    }

    /**
     * Copies the map into String to String Properties over the given defaults. Keys and values
     * that are not Strings are stored as their String form, null values are left out, and the
     * defaults of a Properties map are copied too.
     */
    public static Properties translate(Map<Object, Object> properties, Properties defaults) {
        // Defaults are consulted by getProperty and stringPropertyNames but not copied in, so
        // entrySet and size leave them out.
        Properties result = new Properties(defaults);

        if (properties == null) {
            // A null map still gives a Properties backed by the defaults.
            return result;
        }

        if (properties instanceof Properties) {
            for (String key : ((Properties) properties).stringPropertyNames()) {
                result.setProperty(key, ((Properties) properties).getProperty(key));
            }
        }

        // This also picks up the non-String entries that stringPropertyNames skips. Keys whose
        // String forms collide keep the last one seen.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                result.setProperty(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        return result;
    }
}
