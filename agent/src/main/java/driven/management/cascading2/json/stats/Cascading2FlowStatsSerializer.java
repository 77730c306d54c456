/*
 * Keeps a static map from each running flow's FlowStats to its DiagnosticStats, and drops a flow's
 * entry when it is reported finished.
 */
package driven.management.cascading2.json.stats;

import cascading.stats.FlowStats;

import driven.management.cascading.json.stats.FlowStatsSerializer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Cascading2FlowStatsSerializer extends FlowStatsSerializer {
    protected static final Map<FlowStats, DiagnosticStats> activeFlowStatsCache =
            new HashMap<FlowStats, DiagnosticStats>();

    public static void notifyFlowFinished(FlowStats flowStats) {
        activeFlowStatsCache.remove(flowStats);
    }

    public static DiagnosticStats getActiveFlowStats(FlowStats flowStats) {
        return activeFlowStatsCache.get(flowStats);
    }

    public static Collection<DiagnosticStats> getAllActiveFlowStats() {
        // Returns the map's live values view rather than a copy, so a later removal also shows up
        // in a collection that was obtained earlier.
        return activeFlowStatsCache.values();
    }
}
