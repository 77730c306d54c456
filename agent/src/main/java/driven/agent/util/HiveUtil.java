/*
 * Detects at runtime which Hive and Tez pieces are on the classpath, and reports versions and
 * deployment mode. A static initializer probes three classes and reads the Tez version once. The
 * boolean checks only test those cached results, so they never reload anything. The Hive version
 * comes from the manifest of the jar that holds a Hive class. A HiveOperation is mapped to a
 * statement category, and the JVM launch command decides between server and client mode.
 */
package driven.agent.util;

import driven.agent.flow.hive.DrivenInsertQuerySanitizer;
import driven.agent.options.StatementType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.hadoop.hive.ql.plan.HiveOperation;
import org.apache.hadoop.util.VersionUtil;

//This provides some Hive utility methods that are safe to load without
//errors when no Hive jars are present
public class HiveUtil {

    /**
     * Compared numerically, part by part, so "0.10.0" counts as newer.
     */
    public static final String MINIMUM_TEZ_VERSION = "0.5.2";
    /**
     * Matched by getMode as a substring anywhere in the launch command, so it also matches when it
     * appears among the arguments.
     */
    public static final String HIVE_SERVER_MAIN_CLASS = "HiveServer2";

    /**
     * Each of these probe results is read as absent when null; the check methods below test
     * nothing else.
     */
    private static Class TEZ_WORK_CLASS;
    private static Class HIVE_HISTORY_CLASS;
    private static Class QUERY_REDACTOR_CLASS;

    /**
     * Set once at class load, and stays null if the Tez properties file is missing, empty,
     * unreadable or has no version key.
     */
    private static String TEZ_VERSION;

    /**
     * Returned whenever ExecDriver can't be loaded, isn't inside a jar, or its manifest can't be
     * read.
     */
    public static String DEFAULT_VERSION = "Hive Query Language";

    static {
        HIVE_HISTORY_CLASS = ReflectUtil.loadClassSafe("org.apache.hadoop.hive.ql.history.HiveHistory");
        TEZ_WORK_CLASS = ReflectUtil.loadClassSafe("org.apache.hadoop.hive.ql.plan.TezWork");
        QUERY_REDACTOR_CLASS = ReflectUtil.loadClassSafe("org.apache.hadoop.hive.ql.hooks.Redactor");

        // Reads a classpath resource through this class's loader; its result does not depend on
        // the class probes above.
        TEZ_VERSION = loadTezVersionString();
    }

    public static String getHiveFrameworkVersionString() {
        Class<?> klass = null;

        // use a class shipped with Hive to find the Hive manifest
        try {
            klass = ReflectUtil.loadClass("org.apache.hadoop.hive.ql.exec.mr.ExecDriver");
        } catch (ClassNotFoundException e) {
            return DEFAULT_VERSION;
        }

        // Resolving the class file as a resource gives a jar: URL when the class comes from a jar,
        // for example
        // jar:file:/lib/hive-exec.jar!/org/apache/hadoop/hive/ql/exec/mr/ExecDriver.class.
        URL url = klass.getResource(klass.getSimpleName() + ".class");
        if (url != null && url.toString().startsWith("jar")) {
            String path = url.toString();
            // Keeps everything up to and including the last '!', so the example becomes
            // jar:file:/lib/hive-exec.jar!/META-INF/MANIFEST.MF.
            String manifestPath = path.substring(0, path.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";

            Manifest manifest;
            try (InputStream stream = new URL(manifestPath).openStream()) {
                manifest = new Manifest(stream);
            } catch (IOException exception) {
                return DEFAULT_VERSION;
            }

            Attributes attributes = manifest.getMainAttributes();
            if (attributes == null) {
                return DEFAULT_VERSION;
            }

            String vendor = attributes.getValue("Implementation-Title");
            String version = attributes.getValue("Implementation-Version");
            // A missing attribute is concatenated as the text null, so a manifest with a version
            // but no title gives null followed by the colon and the version.
            return vendor + ":" + version;
        }
        return DEFAULT_VERSION;
    }

    private static String loadTezVersionString() {
        Properties versionProperties = new Properties();
        // The lookup is relative to the classpath root; a null stream means no Tez API version
        // file is visible to this loader.
        InputStream is = HiveUtil.class.getClassLoader().getResourceAsStream("tez-api-version-info.properties");

        if (is == null) {
            return null;
        }

        try {
            versionProperties.load(is);
            // An empty file and a file without a version key both yield null.
            return versionProperties.isEmpty() ? null : versionProperties.getProperty("version");
        } catch (IOException io) {
            return null;
        } finally {
            // Once the stream is opened it is closed on every path. A failing close is ignored so
            // it can't replace the result already chosen.
            try {
                is.close();
            } catch (IOException io) {
                //ignore
            }
        }
    }

    //is Tez available in this Hive release
    public static boolean hiveReleaseSupportsTez() {
        return TEZ_WORK_CLASS != null;
    }

    /**
     * Numeric comparison: "0.5.10" is newer than "0.5.2" and returns true.
     */
    public static boolean drivenAgentSupportsTezRelease() {
        // A result of zero or less means the minimum is not newer than the found version, so
        // exactly 0.5.2 passes, while an unknown version fails.
        return  TEZ_VERSION != null && VersionUtil.compareVersions(MINIMUM_TEZ_VERSION, TEZ_VERSION) <= 0;
    }

    //is Redactor available
    public static boolean supportsQuerySanitization() {
        return QUERY_REDACTOR_CLASS != null;
    }

    /**
     * Null when no Tez version could be read at class load.
     */
    public static String getTezVersion() {
        return TEZ_VERSION;
    }

    /**
     * A fresh sanitizer is built on each call, so calls share no sanitizer state.
     */
    public static String sanitizeQuery(String queryString) {
        DrivenInsertQuerySanitizer sanitizer = new DrivenInsertQuerySanitizer();
        return sanitizer.redactQuery(queryString);
    }

    /**
     * The HiveHistory class probed at load time serves as the marker for a Hive runtime.
     */
    public static boolean isHive() {
        return HIVE_HISTORY_CLASS != null;
    }

    /**
     * Operations without a case fall out of the switch to UNKNOWN. A null argument throws
     * NullPointerException from the switch itself.
     */
    public static StatementType getStatementTypeforHiveOperation(HiveOperation hiveOperation) {
        switch (hiveOperation) {
            case EXPLAIN:
                return StatementType.DDL;

            case LOAD:
            case EXPORT:
            case IMPORT:
                return StatementType.DML;

            case CREATEDATABASE:
            case DROPDATABASE:
            case SWITCHDATABASE:
                return StatementType.DDL;

            case LOCKDB:
                return StatementType.DCL;
            case UNLOCKDB:
                return StatementType.DCL;

            case DROPTABLE:
            case DESCTABLE:
            case DESCFUNCTION:
            case MSCK:
            case ALTERTABLE_ADDCOLS:
            case ALTERTABLE_REPLACECOLS:
            case ALTERTABLE_RENAMECOL:
            case ALTERTABLE_RENAMEPART:
            case ALTERTABLE_UPDATEPARTSTATS:
            case ALTERTABLE_UPDATETABLESTATS:
            case ALTERTABLE_RENAME:
            case ALTERTABLE_DROPPARTS:
            case ALTERTABLE_ADDPARTS:
            case ALTERTABLE_TOUCH:
            case ALTERTABLE_ARCHIVE:
            case ALTERTABLE_UNARCHIVE:
            case ALTERTABLE_PROPERTIES:
            case ALTERTABLE_SERIALIZER:
            case ALTERPARTITION_SERIALIZER:
            case ALTERTABLE_SERDEPROPERTIES:
            case ALTERPARTITION_SERDEPROPERTIES:
            case ALTERTABLE_CLUSTER_SORT:
            case ANALYZE_TABLE:
            case ALTERTABLE_BUCKETNUM:
            case ALTERPARTITION_BUCKETNUM:
            case SHOWDATABASES:
            case SHOWTABLES:
            case SHOWCOLUMNS:
            case SHOW_TABLESTATUS:
            case SHOW_TBLPROPERTIES:
            case SHOW_CREATETABLE:
            case SHOWFUNCTIONS:
            case SHOWINDEXES:
            case SHOWPARTITIONS:
            case SHOWLOCKS:
            case SHOWCONF:
            case CREATEFUNCTION:
            case DROPFUNCTION:
            case CREATEMACRO:
            case DROPMACRO:
            case CREATEVIEW:
            case DROPVIEW:
            case CREATEINDEX:
            case DROPINDEX:
            case ALTERINDEX_REBUILD:
            case ALTERVIEW_PROPERTIES:
            case DROPVIEW_PROPERTIES:
                return StatementType.DDL;

            // Table locking and role or privilege statements are DCL, like the database-level
            // LOCKDB and UNLOCKDB above.
            case LOCKTABLE:
            case UNLOCKTABLE:
            case CREATEROLE:
            case DROPROLE:
            case GRANT_PRIVILEGE:
            case REVOKE_PRIVILEGE:
            case SHOW_GRANT:
            case GRANT_ROLE:
            case REVOKE_ROLE:
                return StatementType.DCL;

            case SHOW_ROLES:
            case SHOW_ROLE_PRINCIPALS:
            case SHOW_ROLE_GRANT:
            case ALTERTABLE_PROTECTMODE:
            case ALTERPARTITION_PROTECTMODE:
            case ALTERTABLE_FILEFORMAT:
            case ALTERPARTITION_FILEFORMAT:
            case ALTERTABLE_LOCATION:
            case ALTERPARTITION_LOCATION:
            case CREATETABLE:
                return StatementType.DDL;

            // Statements that write table data count as DML, including CREATE TABLE AS SELECT and
            // plain queries.
            case TRUNCATETABLE:
            case CREATETABLE_AS_SELECT:
            case QUERY:
                return StatementType.DML;

            case ALTERINDEX_PROPS:
            case ALTERDATABASE:
            case ALTERDATABASE_OWNER:
            case DESCDATABASE:
            case ALTERTABLE_MERGEFILES:
            case ALTERPARTITION_MERGEFILES:
            case ALTERTABLE_SKEWED:
            case ALTERTBLPART_SKEWED_LOCATION:
            case ALTERTABLE_PARTCOLTYPE:
            case ALTERVIEW_RENAME:
            case ALTERVIEW_AS:
            case ALTERTABLE_COMPACT:
            case SHOW_COMPACTIONS:
            case SHOW_TRANSACTIONS:
                return StatementType.DDL;
        }
        return StatementType.UNKNOWN;
    }

    /**
     * Deployment mode returned by getMode; UNKNOWN only when the launch command can't be read.
     */
    public enum Mode {
        FATCLIENT,
        SERVER,
        UNKNOWN
    }

    public static Mode getMode() {
        // This property holds the main class and arguments the JVM was started with. It is not
        // guaranteed on every JVM, hence the null check.
        String property = System.getProperty("sun.java.command");
        if (property == null) {
            AgentLogger.LOG.warn("unable to determine deployment mode");
            return Mode.UNKNOWN;
        }

        // A launch of org.apache.hive.service.server.HiveServer2 with its options contains the
        // marker and gives SERVER; every other readable command gives FATCLIENT.
        if (property.contains(HIVE_SERVER_MAIN_CLASS)) {
            return Mode.SERVER;
        }

        return Mode.FATCLIENT;
    }
}
