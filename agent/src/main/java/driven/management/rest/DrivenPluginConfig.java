/*
 * Resolves the agent's document-service settings through layers: a non-blank JVM system property
 * wins, then a non-blank mapped environment variable, then the override property layer. The
 * constructor loads the bundled service.properties into a default layer, adds the two version
 * entries and starts an override layer backed by those defaults. Every getter except the version
 * and default ones goes through getProperty, and the setters change only the override layer.
 */
package driven.management.rest;

import driven.common.property.DrivenPluginProps;
import driven.common.property.DrivenProtocolProps;
import driven.common.util.StringUtil;
import driven.common.util.URLUtil;
import driven.common.util.logging.DrivenLogger;
import driven.common.util.property.DrivenPropUtil;
import driven.management.protocol.ProtocolConfig;
import driven.management.util.VersionUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Functions for accessing configuration for documents service
 */
public class DrivenPluginConfig {
    public static String DEFAULT_SERVICE_HOSTS = "http://localhost:8080";

    /**
     * The leading slash makes getResource look this path up from the classpath root, not from this
     * class's package.
     */
    private static final String DRIVEN_PROPERTIES = "/driven/management/service.properties";

    private final Properties defaultProperties;
    private Properties overrideProperties;

    public DrivenPluginConfig() {

        Properties properties = new Properties();

        try {
            // A missing resource silently leaves the properties empty; only a failure while
            // reading it is logged, and construction goes on either way.
            if (getClass().getResource(DRIVEN_PROPERTIES) != null) {
                try (InputStream stream = getClass().getResourceAsStream(DRIVEN_PROPERTIES)) {
                    properties.load(stream);
                }
            }
        } catch (Exception exception) {
            DrivenLogger.LOG.error("could not load service.properties", exception);
        }

        defaultProperties = DrivenPropUtil.translate(properties);

        // apply our hidden versions
        defaultProperties.put("driven.management.document.service.messaging.protocol.version", VersionUtil.getMessagingProtocolVersion());
        defaultProperties.put("driven.management.document.service.plugin.version", VersionUtil.getPluginVersion());

        // later we can use the Map to override that
        overrideProperties = new Properties(defaultProperties);
    }

    /**
     * Replaces the whole override layer, so values added before through setProperty or
     * setUnsetProperty are dropped.
     */
    public void setOverrideProperties(final Map<Object, Object> properties) {
        overrideProperties = DrivenPropUtil.translate(properties, defaultProperties);
    }

    public boolean getServiceDisabled() {
        return getBooleanProperty("cascading.management.document.service.disabled", false);
    }

    public boolean getLoggingDisabled() {
        return getBooleanProperty("driven.management.document.service.log.disabled", false);
    }

    public boolean getLoggingForced() {
        return getBooleanProperty("driven.management.document.service.log.force", false);
    }

    public boolean getLoggingDebug() {
        return getBooleanProperty("driven.management.document.service.log.debug", false);
    }

    /**
     * A host parsed from the url property wins over the hosts property; if both are unset or
     * blank, DEFAULT_SERVICE_HOSTS is used.
     */
    public String getHosts() {
        final String hosts = getHostFromURL();

        if (!StringUtil.isEmpty(hosts))
            return hosts;

        return getProperty("driven.management.document.service.hosts", DEFAULT_SERVICE_HOSTS);
    }

    /**
     * Element 0 of the parsed url is the host part used here; getApiKeyFromURL takes element 2
     * from the same parse.
     */
    public String getHostFromURL() {
        final String url = getProperty("driven.management.document.service.url");

        if (!StringUtil.isEmpty(url))
            return URLUtil.parseURLConfigProperty(url, false)[0];

        return null;
    }

    public String getApiKey() {
        final String apiKey = getApiKeyFromURL();

        if (!StringUtil.isEmpty(apiKey))
            return apiKey;

        return getProperty("driven.management.document.service.apikey");
    }

    public String getApiKeyFromURL() {
        String url = getProperty("driven.management.document.service.url");

        if (!StringUtil.isEmpty(url))
            return URLUtil.parseURLConfigProperty(url, false)[2];

        return null;
    }

    public String getArchiveDir() {
        return getProperty("driven.management.document.service.archive.dir");
    }

    public boolean getArchiveOnly() {
        return getBooleanProperty("driven.management.document.service.archive.only", false);
    }

    public String getMessagingProtocolVersion() {
        return getDefaultProperty("driven.management.document.service.messaging.protocol.version");
    }

    public String getPluginVersion() {
        return getDefaultProperty("driven.management.document.service.plugin.version");
    }

    /**
     * Properties that resolve to nothing in any layer are left out of the map rather than stored
     * as null.
     */
    public ProtocolConfig getDefaultProtocolConfig() {
        final Map<String, String> config = new HashMap<String, String>();

        for (final String name : DrivenProtocolProps.CONFIGURABLE_PROPERTIES) {
            final String value = getProperty(name, null);

            if (value != null)
                config.put(name, getProperty(name, null));
        }

        return new ProtocolConfig(config);
    }

    public String getDefaultProperty(String name) {
        return defaultProperties.getProperty(name);
    }

    /**
     * Empty names or values are ignored, so this can add or replace an override but never clear
     * one, which is what setUnsetProperty is for. System properties and mapped environment
     * variables still take precedence over anything set here.
     */
    public void setProperty(String name, String value) {
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(value))
            return;

        overrideProperties.setProperty(name, value);
    }

    /**
     * Removing a name from a layer built with defaults, like the one the constructor makes, lets
     * the default value show through again.
     */
    public void setUnsetProperty(String name, String value) {
        if (name == null)
            return;

        if (value == null)
            overrideProperties.remove(name);
        else
            overrideProperties.setProperty(name, value);
    }

    /**
     * Boolean.parseBoolean gives true only for 'true' in any letter case, so a set value such as
     * 'yes' reads as false; the default applies only when nothing resolves.
     */
    public boolean getBooleanProperty(String propertyName, boolean defaultValue) {
        String value = getProperty(propertyName);

        if (value == null)
            return defaultValue;

        return Boolean.parseBoolean(value);
    }

    public Boolean getBooleanProperty(String propertyName) {
        String value = getProperty(propertyName);

        if (value == null)
            return null;

        return Boolean.parseBoolean(value);
    }

    /**
     * Integer.parseInt throws NumberFormatException for a resolved value that is not an integer,
     * e.g. '10s'; the default covers only the unset or blank case.
     */
    public int getIntProperty(String propertyName, int defaultValue) {
        String value = getProperty(propertyName);

        if (value == null)
            return defaultValue;

        return Integer.parseInt(value);
    }

    public Integer getIntProperty(String propertyName) {
        String value = getProperty(propertyName);

        if (value == null)
            return null;

        return Integer.parseInt(value);
    }

    public float getFloatProperty(String propertyName, float defaultValue) {
        String value = getProperty(propertyName);

        if (value == null)
            return defaultValue;

        return Float.parseFloat(value);
    }

    public Float getFloatProperty(String propertyName) {
        String value = getProperty(propertyName);

        if (value == null)
            return null;

        return Float.parseFloat(value);
    }

    public String getProperty(String key, String defaultValue) {
        String val = getProperty(key);
        return val != null ? val : defaultValue;
    }

    /**
     * Read properties from multiple sources.
     * override properties file values with environment variables, and then with system
     * properties.
     *
     * @param key to lookup
     * @return value as a string.
     */
    public String getProperty(String key) {
        // first check system properties.
        if ((System.getProperties().keySet().contains(key))) {
            String sys = System.getProperty(key);
            // A blank system property does not end the search; a non-blank one is returned as
            // given, untrimmed.
            if ((sys != null) && (sys.trim().length() > 0)) {
                return sys;
            }
        }

        // next check if we're a mapped environment variable
        if (DrivenPluginProps.ENVIRONMENT_VARS.containsKey(key)) {
            String env = System.getenv(DrivenPluginProps.ENVIRONMENT_VARS.get(key));
            if ((env != null) && (env.trim().length() > 0)) {
                return env;
            }
        }

        // last but not least, now defer to static properties
        String val = overrideProperties.getProperty(key);

        // Blank values become null so the caller's default applies; only values from this layer
        // are trimmed, e.g. ' 8080 ' to '8080'.
        if (val == null || val.trim().length() == 0) {
            return null;
        }
        return val.trim();
    }

    @Override
    public String toString() {
        // Hashtable.toString lists only the override layer's own entries, not inherited defaults
        // or system and environment values.
        return overrideProperties.toString();
    }
}
