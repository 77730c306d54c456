/*
 * Hard-coded release strings: the full version and its major.minor prefix.
 */
package driven.common.util;

public class Version {

    public static String getVersion() {
        return "2.2.6";
    }

    public static String getMajorVersion() {
        return "2.2";
    }

}
