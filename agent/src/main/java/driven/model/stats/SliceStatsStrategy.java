package driven.model.stats;

import java.util.Collections;
import java.util.Map;

import cascading.stats.FlowSliceStats;

/**
 * Where a model node's slices come from, e.g. the task reports of its job.
 */
public interface SliceStatsStrategy<K extends Enum> {

    /**
     * A raw type with no kind and no slices that provides no counters, so nodes using it never sum
     * slices.
     */
    SliceStatsStrategy NULL = new SliceStatsStrategy() {
        @Override
        public boolean flowSliceStatsProvideCounters() {
            return false;
        }

        @Override
        public Map<String, FlowSliceStats> getFlowSliceStats() {
            return Collections.emptyMap();
        }

        @Override
        public Enum getKind() {
            return null;
        }
    };

    /**
     * When true and the node has no counter strategy, the node's counters are summed from its
     * slices.
     */
    boolean flowSliceStatsProvideCounters();

    /**
     * The node's slices by id, as now.
     */
    Map<String, FlowSliceStats<K>> getFlowSliceStats();

    /**
     * Null leaves the node's default kind.
     */
    K getKind();
}
