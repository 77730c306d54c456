/*
 * Holds one item sent to the service as JSON: a type, key, parent id, scope type, API key and
 * string value, stamped with plugin and messaging-protocol versions and three timestamps. Jackson
 * builds it through the annotated constructor, and the create overloads fill omitted timestamps
 * with the current time or zero. getMapKey combines type and key into one string, isApp and
 * isError classify the item, and equals, hashCode and TIMESTAMP_COMPARATOR define how items are
 * matched and ordered.
 */
package driven.management.rest;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonIgnore;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Encapsulates a JSON representation of an item passed to Driven.
 *
 */
public class PutItem implements Serializable {
    /**
     * The timestamps are public and mutable, and timestamp and indexTimestamp feed hashCode, so
     * changing them on an item already held in a hash-based collection leaves it filed under its
     * old hash.
     */
    public long timestamp;

    public long indexTimestamp;

    /**
     * Not part of equals or hashCode, so items differing only here are equal.
     */
    public long lastIndexTimestamp;

    private final String type;

    private final String key;

    private final String parentId;

    private final String scopeType;

    private final String apiKey;

    /**
     * Field initializers run before the constructor body, so a null or empty version argument
     * leaves 'UNVERSIONED' in place; the same holds for messagingProtocolVersion.
     */
    private String pluginVersion = "UNVERSIONED";

    private String messagingProtocolVersion = "UNVERSIONED";

    private final String value;

    @JsonCreator
    public PutItem(@JsonProperty("pluginVersion") String pluginVersion,
                   @JsonProperty("messagingProtocolVersion") String messagingProtocolVersion,
                   @JsonProperty("timestamp") long timestamp,
                   @JsonProperty("indexTimestamp") long indexTimestamp,
                   @JsonProperty("lastIndexTimestamp") long lastIndexTimestamp,
                   @JsonProperty("type") String type,
                   @JsonProperty("key") String key,
                   @JsonProperty("parentId") String parentId,
                   @JsonProperty("scopeType") String scopeType,
                   @JsonProperty("apiKey") String apiKey,
                   @JsonProperty("value") String value) {

        this.timestamp = timestamp;
        this.indexTimestamp = indexTimestamp;
        this.lastIndexTimestamp = lastIndexTimestamp;

        this.type = type;
        this.key = key;
        this.parentId = parentId;
        this.scopeType = scopeType;
        this.apiKey = apiKey;
        this.value = value;

        if ((pluginVersion != null) && !pluginVersion.isEmpty())
            this.pluginVersion = pluginVersion;

        if ((messagingProtocolVersion != null) && !messagingProtocolVersion.isEmpty())
            this.messagingProtocolVersion = messagingProtocolVersion;
    }

    /**
     * Stamps the item with System.currentTimeMillis() and sets both index timestamps to zero.
     */
    public static PutItem create(String pluginVersion,
                                 String messagingProtocolVersion,
                                 String type,
                                 String key,
                                 String parentId,
                                 String scopeType,
                                 String apiKey,
                                 String value) {
        return new PutItem(pluginVersion, messagingProtocolVersion,
                System.currentTimeMillis(),
                0,
                0,
                type,
                key,
                parentId,
                scopeType,
                apiKey,
                value);
    }

    public static PutItem create(String pluginVersion,
                                 String messagingProtocolVersion,
                                 long timestamp,
                                 long indexTimestamp,
                                 long lastIndexTimestamp,
                                 String type,
                                 String key,
                                 String parentId,
                                 String scopeType,
                                 String apiKey,
                                 String value) {
        return new PutItem(
                pluginVersion, messagingProtocolVersion,
                timestamp,
                indexTimestamp,
                lastIndexTimestamp,
                type,
                key,
                parentId,
                scopeType,
                apiKey,
                value);
    }

    /**
     * Leaves lastIndexTimestamp at zero; with ten parameters it differs by count from the
     * nine-parameter overload, which zeroes indexTimestamp as well.
     */
    public static PutItem create(String pluginVersion,
                                 String messagingProtocolVersion,
                                 long timestamp,
                                 long indexTimestamp,
                                 String type,
                                 String key,
                                 String parentId,
                                 String scopeType,
                                 String apiKey,
                                 String value) {
        return new PutItem(pluginVersion,
                messagingProtocolVersion,
                timestamp,
                indexTimestamp,
                0L,
                type,
                key,
                parentId,
                scopeType,
                apiKey,
                value);
    }

    /**
     * Both index timestamps become zero while timestamp is used as given.
     */
    public static PutItem create(String pluginVersion,
                                 String messagingProtocolVersion,
                                 long timestamp,
                                 String type,
                                 String key,
                                 String parentId,
                                 String scopeType,
                                 String apiKey,
                                 String value) {
        return new PutItem(pluginVersion, messagingProtocolVersion,
                timestamp,
                0,
                0,
                type,
                key,
                parentId,
                scopeType,
                apiKey,
                value);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getIndexTimestamp() {
        return this.indexTimestamp;
    }

    public long getLastIndexTimestamp() {
        return this.lastIndexTimestamp;
    }

    public String getType() {
        return this.type;
    }

    public String getKey() {
        return this.key;
    }

    public String getParentId() {
        return this.parentId;
    }

    public String getScopeType() {
        return this.scopeType;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getMessagingProtocolVersion() {
        return this.messagingProtocolVersion;
    }

    public String getPluginVersion() {
        return this.pluginVersion;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Joins type and key with a tab character between them, e.g. type 'Flow' and key 'f1' give
     * 'Flow', a tab, then 'f1'; string concatenation turns a null part into the text 'null'.
     */
    public static String getMapKey(String type, String key) {
        return type + "\t" + key;
    }

    @JsonIgnore
    public boolean isError() {
        // Matches the item type by exact string; the scope type plays no part here.
        return "DrivenPluginErrorMessage".equals(type);
    }

    @JsonIgnore
    public String getMapKey() {
        // Instance form of the static getMapKey, using this item's own type and key.
        return getMapKey(type, key);
    }

    @JsonIgnore
    public boolean hasApiKey() {
        return apiKey != null;
    }

    /**
     * Built as an anonymous TreeSet subclass whose initializer block adds the names; these are
     * compared against the scope type, not the item type.
     */
    static final Set<String> APP_OBJECTS = new TreeSet<String>() {
        {
            add("driven.management.cascading.info.AppInfo");
            add("driven.management.cascading2.state.AppStats");
            add("driven.management.cascading3.state.AppStats");
            add("driven.management.info.AppInfo");
            add("driven.management.state.AppStats");
        }
    };

    @JsonIgnore
    public boolean isApp() {
        // The null check comes first because a TreeSet using natural ordering throws
        // NullPointerException from contains(null).
        return getScopeType() != null && APP_OBJECTS.contains(getScopeType());
    }

    @Override
    @JsonIgnore
    public String toString() {
        return "PutItem{" +
                "key='" + key + '\'' +
                ", type='" + type + '\'' +
                ", timestamp=" + timestamp +
                ", indexTimestamp='" + indexTimestamp + '\'' +
                ", lastIndexTimestamp='" + lastIndexTimestamp + '\'' +
                ", parentId='" + parentId + '\'' +
                ", scopeType='" + scopeType + '\'' +
                ", apiKey='" + apiKey + '\'' +
                ", pluginVersion='" + pluginVersion + '\'' +
                ", messagingProtocolVersion='" + messagingProtocolVersion + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    /**
     * Compares every field except lastIndexTimestamp, treating two null fields as equal; using
     * getClass() rather than instanceof means a subclass instance never equals a PutItem.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        PutItem putItem = (PutItem) object;

        if (timestamp != putItem.timestamp) {
            return false;
        }
        if (indexTimestamp != putItem.indexTimestamp) {
            return false;
        }
        if (type != null ? !type.equals(putItem.type) : putItem.type != null) {
            return false;
        }
        if (key != null ? !key.equals(putItem.key) : putItem.key != null) {
            return false;
        }
        if (parentId != null ? !parentId.equals(putItem.parentId) : putItem.parentId != null) {
            return false;
        }
        if (scopeType != null ? !scopeType.equals(putItem.scopeType) : putItem.scopeType != null) {
            return false;
        }
        if (apiKey != null ? !apiKey.equals(putItem.apiKey) : putItem.apiKey != null) {
            return false;
        }
        if (pluginVersion != null ? !pluginVersion.equals(putItem.pluginVersion) : putItem.pluginVersion != null) {
            return false;
        }
        if (messagingProtocolVersion != null ? !messagingProtocolVersion.equals(putItem.messagingProtocolVersion) : putItem.messagingProtocolVersion != null) {
            return false;
        }
        return value != null ? value.equals(putItem.value) : putItem.value == null;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XOR of its high and low halves, e.g. timestamp 5 gives 5,
        // then combines the same fields as equals with the multiply-by-31 step, keeping equal
        // items' hashes equal.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (int) (indexTimestamp ^ (indexTimestamp >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (parentId != null ? parentId.hashCode() : 0);
        result = 31 * result + (scopeType != null ? scopeType.hashCode() : 0);
        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (pluginVersion != null ? pluginVersion.hashCode() : 0);
        result = 31 * result + (messagingProtocolVersion != null ? messagingProtocolVersion.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    /**
     * Orders items by ascending timestamp and treats a null item as timestamp 0: null against an
     * item stamped 10 gives a negative result, so nulls sort first, null against an item stamped 0
     * gives 0, and two nulls compare equal.
     */
    @JsonIgnore
    public static Comparator<PutItem> TIMESTAMP_COMPARATOR = new Comparator<PutItem>() {
        @Override
        public int compare(PutItem putItem, PutItem putItem2) {
            if ((putItem != null) && (putItem2 != null)) {
                return new Long(putItem.getTimestamp()).compareTo(new Long(putItem2.getTimestamp()));
            } else if ((putItem == null) && (putItem2 == null)) {
                return 0;
            } else {
                if (putItem == null) {
                    return new Long(0L).compareTo(new Long(putItem2.getTimestamp()));
                } else {
                    return new Long(putItem.getTimestamp()).compareTo(new Long(0L));
                }
            }
        }
    };
}
