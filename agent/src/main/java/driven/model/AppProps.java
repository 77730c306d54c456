/*
 * Collects the app's identity on one shared instance through setters and adders, then
 * buildProperties merges everything into a fresh Properties. The defaults go in first, then the
 * caller's properties, then the app id and whichever of name, version, jar path, tags and
 * frameworks are set, so the app values replace the same keys from either earlier source.
 */
package driven.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import cascading.flow.planner.PlatformInfo;

import driven.common.property.DrivenAppProps;
import driven.common.util.StringUtil;

/**
 * The app's own properties, one set for the JVM: its name, version, tags, frameworks and jar,
 * written as the driven.app.* keys AppInfo reads, over default properties such as the plug-in's
 * options. The app id is the plug-in's.
 */
public class AppProps {

    /**
     * appProps returns this single instance, so every caller adds to the same name, tags,
     * frameworks and defaults.
     */
    private static final AppProps APP_PROPS = new AppProps();

    private final Properties defaultProperties = new Properties();
    /**
     * Insertion-ordered and without duplicates, so tags are joined in the order they were first
     * seen.
     */
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<String> frameworks = new ArrayList<>();
    private String name;
    private String version;
    private String jarPath;

    public static AppProps appProps() {
        return APP_PROPS;
    }

    public static String getApplicationID() {
        return cascading.property.AppProps.getApplicationID(null);
    }

    public void addDefaultProperty(String key, String value) {
        // A null value is skipped because Properties rejects nulls; a later call with the same key
        // replaces the earlier default.
        if (value != null)
            defaultProperties.setProperty(key, value);
    }

    public void addDefaultProperties(Properties properties) {
        for (String key : properties.stringPropertyNames())
            defaultProperties.setProperty(key, properties.getProperty(key));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Each value may hold several tags separated by commas.
     */
    public void addTags(String... tags) {
        if (tags == null)
            return;

        for (String value : tags) {
            if (value == null)
                continue;

            // Splits on commas and trims each piece, so " a, ,b " adds "a" and "b", drops the
            // blank middle piece and ignores any tag already held.
            for (String tag : value.split(",")) {
                if (!tag.trim().isEmpty())
                    this.tags.add(tag.trim());
            }
        }
    }

    public void setJarPath(String jarPath) {
        this.jarPath = jarPath;
    }

    public void addFramework(String framework) {
        if (!frameworks.contains(framework))
            frameworks.add(framework);
    }

    public PlatformInfo getPlatformInfo() {
        return ModelFlow.PLATFORM_INFO;
    }

    public Properties buildProperties() {
        return buildProperties(new Properties());
    }

    /**
     * The given properties, over the defaults, with the app's keys set.
     */
    public Properties buildProperties(Properties properties) {
        Properties result = new Properties();

        // Later putAll calls win, so a caller key overrides a default with the same key, and the
        // app keys set below override both.
        result.putAll(defaultProperties);
        result.putAll(properties);
        result.setProperty(DrivenAppProps.APP_ID, getApplicationID());
        set(result, DrivenAppProps.APP_NAME, name);
        set(result, DrivenAppProps.APP_VERSION, version);
        set(result, DrivenAppProps.APP_JAR_PATH, jarPath);

        // Tags and frameworks are written only when present, so an empty set leaves any value from
        // the defaults or the caller in place.
        if (!tags.isEmpty())
            result.setProperty(DrivenAppProps.APP_TAGS, StringUtil.join(tags, ","));

        if (!frameworks.isEmpty())
            result.setProperty(DrivenAppProps.APP_FRAMEWORKS, StringUtil.join(frameworks, ","));

        return result;
    }

    private static void set(Properties properties, String key, String value) {
        if (value != null)
            properties.setProperty(key, value);
    }
}
