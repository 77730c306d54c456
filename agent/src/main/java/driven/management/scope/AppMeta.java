/*
 * Holds the application-level scope description: build and plugin versions, the launching command,
 * host details, and JVM, OS, user and locale properties, on top of the timing and volume
 * statistics inherited from ScopeStatsMeta. Attribute values are read from the map given to the
 * constructor through ScopeMeta's getters, which pass each value through validate. This class
 * widens that step so that counter and domain-tag attributes skip the inherited check.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class AppMeta extends ScopeStatsMeta {

    @NullAllowed
    public String cascadingVersion;
    @NullAllowed
    public String messagingProtocolVersion;
    @NullAllowed
    public String agentVersion;
    @NullAllowed
    public String pluginVersion;
    @NullAllowed
    public String drivenOriginalSource;
    @NullAllowed
    public String pluginJarPath;
    @NullAllowed
    public String pluginJarName;
    @NullAllowed
    public String agentJarPath;
    @NullAllowed
    public String agentJarName;
    @NullAllowed
    public Boolean isObsoletePluginData;
    @NullAllowed
    public List  modified;
    @NullAllowed
    public Long resolvedLastUpdateTime;
    @NullAllowed
    public List team;
    public Boolean appDetailsAccess;
    @NullAllowed
    public String version;
    public String command;
    @NullAllowed
    public String failedCause;
    @NullAllowed
    public String jarName;
    @NullAllowed
    public String jarPath;
    @NullAllowed
    public String frameworks;
    public Number childCount;
    public String classpath;
    public String javaClassVersion;
    public String javaCompiler;
    public String javaHome;
    public String javaIoTmpdir;
    public String javaInterpreterVersion;
    public String javaVendor;
    public String javaVendorUrl;
    public String  lineSeparator;
    public String osName;
    public String osArch;
    public String osVersion;
    public String pathSeparator;
    public String userDir;
    public String userHome;
    public String userLanguage;
    public String userRegion;
    public String userTimezone;
    public String localeLanguage;
    public String localeCountry;
    public String localeVariant;
    public String fileEncoding;
    public String fileEncodingPkg;
    public String fileSeparator;
    @NullAllowed
    public Number jvmMaxMemory;
    @NullAllowed
    public Integer pid;
    @NullAllowed
    public String ipAddress;
    @NullAllowed
    public String hostName;
    @NullAllowed
    public Object counters;
    @NullAllowed
    public Object countersCounts;
    @NullAllowed
    public Object counterAliases;
    @NullAllowed
    public Object derivedMetrics;
    /**
     * Declared as Object here, which hides the String field of the same name in ScopeMeta, so the
     * two are separate fields and the static type of the reference decides which one is used.
     */
    @NullAllowed
    public Object domainTags;

    public AppMeta() {super(null);}

    public AppMeta(Map appMap) {
        super(appMap);
    }

    /**
     * Matching is by prefix, so countersCounts also skips validation, while counterAliases and
     * derivedMetrics, which start with neither word, still go to the inherited check.
     */
    @Override
    public Object validate(String attribName, Object val) {
        // domain tag and counter attributes are passed through without validation
        if (attribName.startsWith("domainTags") || attribName.startsWith("counters")) return val;
        return super.validate(attribName, val);
    }
}
