/*
 * Carries the data exchanged in a handshake with the server: version strings, an optional
 * prioritized message with parameters, and the client's host name, IP address, process id and API
 * key. Jackson builds instances through the annotated ten-argument constructor, while the
 * seven-argument one fills the client identity from HostUtil. createVMID and logHandshakeAtLevel
 * turn the held values into an identifier string and a log entry at the matching level.
 */
package driven.management.rest;

import driven.common.util.HostUtil;
import driven.common.util.logging.DrivenLogger;
import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonIgnore;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Class representing the response to the handshake
 * from the server.
 *
 */
public class HandshakeData {

    public static final String WARN_MESSAGE = "WARN";

    public static final String INFO_MESSAGE = "INFO";

    public static final String ERROR_MESSAGE = "ERROR";

    protected String pluginVersion;

    protected String serverVersion;

    protected String messagePriority;

    protected String messageBody;

    protected String messagingVersion;

    protected Map<String, String> messageParameters;

    protected String hostName;

    protected String ipAddress;

    protected Integer pid;

    protected String apiKey;

    public HandshakeData(String messagingVersion, String pluginVersion, String serverVersion, String messagePriority, String messageBody, Map<String, String> messageParameters, String apiKey) {
        // The delegated call always passes null identity fields, so each check below succeeds and
        // host name, IP address and pid come from HostUtil.
        this(messagingVersion, pluginVersion, serverVersion, messagePriority, messageBody, messageParameters, null, null, null, apiKey);

        if (hostName == null)
            hostName = HostUtil.getHostName();

        if (ipAddress == null)
            ipAddress = HostUtil.getIPAddress();

        if (pid == null)
            pid = HostUtil.getPID();
    }

    @JsonCreator
    public HandshakeData(@JsonProperty("messagingVersion") String messagingVersion, @JsonProperty("pluginVersion") String pluginVersion, @JsonProperty("serverVersion") String serverVersion, @JsonProperty("messagePriority") String messagePriority, @JsonProperty("messageBody") String messageBody, @JsonProperty("messageParameters") Map<String, String> messageParameters, @JsonProperty("hostName") String hostName, @JsonProperty("ipAddress") String ipAddress, @JsonProperty("pid") Integer pid, @JsonProperty("apiKey") String apiKey) {
        // A null messagingVersion leaves that field null and stores pluginVersion and
        // serverVersion as given; otherwise it stands in for either missing one, e.g.
        // messagingVersion '2' with pluginVersion null gives pluginVersion '2'.
        if (messagingVersion != null)
            this.messagingVersion = messagingVersion;

        // a missing pluginVersion falls back to the messagingVersion
        if ((messagingVersion != null) && (pluginVersion == null))
            this.pluginVersion = messagingVersion;
        else
            this.pluginVersion = pluginVersion;

        // a missing serverVersion falls back to the messagingVersion
        if ((messagingVersion != null) && (serverVersion == null))
            this.serverVersion = messagingVersion;
        else
            this.serverVersion = serverVersion;

        this.messagePriority = messagePriority;
        this.messageBody = messageBody;
        // The parameters are copied into a new map, so later changes to the caller's map do not
        // show here, and a null argument yields an empty map rather than null.
        this.messageParameters = new HashMap<>();

        if (messageParameters != null)
            this.messageParameters.putAll(messageParameters);

        this.hostName = hostName;
        this.ipAddress = ipAddress;
        this.pid = pid;

        this.apiKey = apiKey;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getMessagePriority() {
        return messagePriority;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public String getMessagingVersion()

    {
        return messagingVersion;
    }

    /**
     * Returns the held map itself, so a caller's changes alter this object's parameters.
     */
    public Map<String, String> getMessageParameters() {
        return messageParameters;
    }

    public String getHostName()

    {
        return hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Integer getPid() {
        return pid;
    }

    public String getApiKey() {
        return apiKey;
    }

    @JsonIgnore
    public String createVMID() {
        if ((ipAddress == null) && (hostName == null) && (pid == null))
            return "[unknown client]";
        else if ((hostName == null) && (pid == null))
            return String.format("%s", ipAddress);
        else if (pid == null)
            return String.format("%s/%s", ipAddress, hostName);
        else if (hostName == null)
            return String.format("%s[%d]", ipAddress, pid);

        return String.format("%s/%s[%d]", ipAddress, hostName, pid);
    }

    @JsonIgnore
    public boolean hasMessage() {
        return (messageBody != null && !messageBody.isEmpty());
    }

    /**
     * Priority matching is exact and case-sensitive, so 'warn' counts as neither warning, info nor
     * error.
     */
    @JsonIgnore
    public boolean isWarning() {
        return WARN_MESSAGE.equals(messagePriority);
    }

    @JsonIgnore
    public boolean isInfo() {
        return INFO_MESSAGE.equals(messagePriority);
    }

    @JsonIgnore
    public boolean isError() {
        return ERROR_MESSAGE.equals(messagePriority);
    }

    /**
     * Logs nothing when there is no message body; ERROR goes to error, WARN to warn, and any other
     * priority, including INFO, null or an unknown value, goes to info.
     */
    public static void logHandshakeAtLevel(HandshakeData handshakeData, DrivenLogger log) {
        if (handshakeData.hasMessage()) {
            if (handshakeData.isError())
                log.error(handshakeData.getMessageBody());
            else if (handshakeData.isWarning())
                log.warn(handshakeData.getMessageBody());
            else
                log.info(handshakeData.getMessageBody());
        }
    }
}
