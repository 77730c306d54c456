/*
 * Finds the current process id and the local host's name and address, caching each after the first
 * lookup. getPID reads the Linux /proc/self/stat file first and falls back to the JVM runtime
 * name. The host methods share one InetAddress from InetAddress.getLocalHost. A failed lookup is
 * remembered in a flag, so later calls return null at once instead of retrying.
 */
package driven.common.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostUtil {

    /**
     * Cached pid; null until found, and it stays null once noPid is set.
     */
    private static Integer pid = null;
    private static boolean noPid = false;
    private static InetAddress localHost;
    private static boolean noHost = false;


    //1) /proc/self/stat on Linux
    //2) java.lang.management.RuntimeMXBean.getName()
    // output is "pid@hostname"
    public static Integer getPID() {

        // Once a pid is cached or a failure is recorded, later calls touch neither the file nor
        // JMX.
        if (noPid || pid != null) {
            return pid;
        }

        try {

            pid = getPIDFromProc();

            if (pid == null) {
                pid = getPIDFromJMX();
            }

            if (pid == null) {
                noPid = true;
            }
        } catch (Throwable e) {
            // Any error, including an unreadable /proc file, counts as no pid rather than
            // propagating.
            noPid = true;
        }

        return pid;
    }


    public static Integer getPIDFromProc() throws IOException {
        File procSelfFile = new File("/proc/self/stat");
        if (!(procSelfFile.exists() && procSelfFile.isFile())) {
            return null;
        }

        FileReader procSelfFileReader = new FileReader(procSelfFile);
        LineNumberReader reader = new LineNumberReader(procSelfFileReader);
        try {
            String stat_output = reader.readLine();
            if (StringUtil.isEmpty(stat_output)) {
                return null;
            }
            // The first space-separated field of /proc/self/stat is the process id, so "4321
            // (java) S ..." gives 4321.
            String[] tokens = stat_output.split(" ");
            if (tokens.length == 0) {
                return null;
            }

            try {
                return Integer.parseInt(tokens[0]);
            } catch (NumberFormatException nfex) {
                return null;
            }
        } finally {
            reader.close();
        }
    }

    public static Integer getPIDFromJMX() {
        try {
            // fallback
            RuntimeMXBean runtimeMXBeanImpl;
            runtimeMXBeanImpl = ManagementFactory.getRuntimeMXBean();

            // A name such as "4321@build01" yields 4321; any other form yields null.
            Pattern pidHostNamePattern = Pattern.compile("^([0-9]+)@.+$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pidHostNamePattern.matcher(runtimeMXBeanImpl.getName());
            if (matcher.matches()) {
                return Integer.parseInt(matcher.group(1));
            } else {
                return null;
            }
        } catch (NumberFormatException nfex) {
            return null;
        }
    }


    private static InetAddress getInetAddress() {

        if (noHost || localHost != null) {
            return localHost;
        }

        try {
            localHost = InetAddress.getLocalHost();
        } catch (Throwable t) { //throwable is intentional
            // Any failure marks the host as unavailable for the rest of the run.
            noHost = true;
        }

        return localHost;
    }

    public static String getHostName() {
        if (getInetAddress() == null) {
            return null;
        }

        return getInetAddress().getHostName();

    }

    /**
     * Substitutes "unknown" for a null host name, for callers that need a printable value.
     */
    public static String getHostNameOrUnknown() {
        String hostName = getHostName();
        if (hostName == null) {
            return "unknown";
        }
        return hostName;
    }

    public static String getIPAddress() {
        if (getInetAddress() == null) {
            return null;
        }

        return getInetAddress().getHostAddress();
    }
}
