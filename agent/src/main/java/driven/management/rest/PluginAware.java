package driven.management.rest;

/**
 * Interface for objects making us aware we're hitting a Plugin - Agent
 */
public interface PluginAware {
    /**
     * gets the messaging protocol version
     * @return messaging protocol version
     */
    public String getMessagingProtocolVersion();

    /**
     * sets the messaging protocol version
     * @param version messaging protocol version
     */
    public void setMessagingProtocolVersion(String version);

    /**
     * gets the plugin version
     * @return plugin version
     */
    public String getPluginVersion();

    /**
     * sets the plugin version
     * @param version plugin version
     */
    public void setPluginVersion(String version);
}
