/*
 * Immutable holder for the nine values the TapInfo constructor copies, grouping them into one
 * argument. Its positional order puts tags, then name, then appId last. InfoFactory.createTapInfo
 * instead takes appId and name first, so callers must map each argument to its position with care.
 */
package driven.management.cascading.info;

import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

public class TapInfoParam<Config> {

    /**
     * Factory that TapInfo passes on to Info's constructor; no value is checked for null here.
     */
    private final InfoFactory infoFactory;
    private final Config config;
    private final Tap tap;
    private final TapKind kind;
    private final String parentId;
    private final ProcessType parentType;
    private final String tags;
    private final String name;
    private final String appId;

    public TapInfoParam(final InfoFactory infoFactory, final Config config, final Tap tap, final TapKind kind, final String parentId, final ProcessType parentType, final String tags, final String name, final String appId) {
        this.infoFactory = infoFactory;
        this.config = config;
        this.tap = tap;
        this.kind = kind;
        this.parentId = parentId;
        this.parentType = parentType;
        this.tags = tags;
        this.name = name;
        this.appId = appId;
    }

    public InfoFactory getInfoFactory() {
        return infoFactory;
    }

    public Config getConfig() {
        return config;
    }

    public Tap getTap() {
        return tap;
    }

    public TapKind getKind() {
        return kind;
    }

    public String getParentId() {
        return parentId;
    }

    public ProcessType getParentType() {
        return parentType;
    }

    public String getTags() {  return tags; }

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }

}
