/*
 * Null-tolerant string helpers: an emptiness test, lower-casing that does not depend on the
 * default locale, and two joins that put the delimiter only between parts, so one part gives no
 * delimiter and no parts give an empty string.
 */
package driven.common.util;

import java.util.Locale;

public class StringUtil {

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static String toLowerCase(String string) {
        return string == null ? null : string.toLowerCase(Locale.ROOT);
    }

    /**
     * A null element comes out as "null" through StringBuilder.append, unlike the Iterable join
     * below.
     */
    public static String join(Object[] parts, char delim) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            if (i != 0) {
                buffer.append(delim);
            }
            buffer.append(parts[i]);
        }

        return buffer.toString();
    }

    /**
     * A null part is joined as an empty string.
     */
    public static String join(Iterable<?> parts, String delim) {
        StringBuilder buffer = new StringBuilder();
        boolean first = true;

        for (Object part : parts) {
            if (!first) {
                buffer.append(delim);
            }
            buffer.append(part == null ? "" : part);
            first = false;
        }

        return buffer.toString();
    }
}
