/*
 * Holds immutable timing rules for retrying put requests: a flush delay, a retry limit, a limit on
 * how long the server may stay unreachable, and an exit flag for an always-unreachable server,
 * taken from built-in defaults or a property map.
 */
package driven.management.rest;

import driven.common.property.DrivenPluginProps;
import driven.common.util.property.PropertyUtil;

import java.util.Map;

/**
 * holds the retry rules for driven put requests
 *
 */
public class RetryRules {
    private final long flushDelay;

    private final long maxRetryMillis;

    private final long maxServerUnreachable;

    private final boolean exitWhenAlwaysUnreachable;

    /**
     * Creates the default rules with no config
     */
    public RetryRules() {
        flushDelay = DrivenPluginProps.DEFAULT_FLUSH_WAIT_MILLIS;
        maxRetryMillis = DrivenPluginProps.DEFAULT_MAX_RETRY_MILLIS;
        maxServerUnreachable = DrivenPluginProps.DEFAULT_MAX_SERVER_UNREACHABLE_MILLIS; // 3 minutes
        // The no-argument rules set the exit flag, matching the map constructor's default of true.
        exitWhenAlwaysUnreachable = true;
    }

    /**
     * Creates the rules with the provided configuration (if known)
     *
     * takes a Map<Object, Object> to satisfy the java.util.Properties type
     *
     * @param properties properties to use.
     */
    public RetryRules(Map<Object, Object> properties) {
        // The flush delay falls back to the initial retry setting, which itself falls back to the
        // built-in default: with only initial.retry.millis set to 500, flushDelay is 500, and
        // flush.wait.millis wins when both are set.
        Long initRetryDefault = PropertyUtil.getLongProperty(properties, "driven.management.document.service.initial.retry.millis", DrivenPluginProps.DEFAULT_FLUSH_WAIT_MILLIS);
        flushDelay = PropertyUtil.getLongProperty(properties, "driven.management.document.service.flush.wait.millis", initRetryDefault);
        maxRetryMillis = PropertyUtil.getLongProperty(properties, "driven.management.document.service.max.retry.millis", DrivenPluginProps.DEFAULT_MAX_RETRY_MILLIS);
        maxServerUnreachable = PropertyUtil.getLongProperty(properties, "driven.management.document.service.max.server.unreachable.millis", DrivenPluginProps.DEFAULT_MAX_SERVER_UNREACHABLE_MILLIS);
        exitWhenAlwaysUnreachable = PropertyUtil.getBooleanProperty(properties, "driven.management.document.service.exit.server.always.unreachable", true);
    }

    public long getFlushDelay() {
        return flushDelay;
    }

    public long getMaxRetryMillis() {
        return maxRetryMillis;
    }

    public long getMaxServerUnreachable() {
        // A negative setting, e.g. -1, is read as no limit and returned as Long.MAX_VALUE; zero is
        // returned as zero.
        if (maxServerUnreachable < 0)
            return Long.MAX_VALUE;

        return maxServerUnreachable;
    }

    public boolean getExitWhenAlwaysUnreachable() {
        return exitWhenAlwaysUnreachable;
    }
}
