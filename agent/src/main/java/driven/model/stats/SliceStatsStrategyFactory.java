package driven.model.stats;

import driven.model.ModelFlowNode;

/**
 * Makes the slice stats strategy of a model node.
 */
public interface SliceStatsStrategyFactory {

    SliceStatsStrategyFactory NULL = new SliceStatsStrategyFactory() {
        @Override
        public SliceStatsStrategy createSliceStatsStrategy(ModelFlowNode modelFlowNode) {
            // Always gives SliceStatsStrategy.NULL.
            return SliceStatsStrategy.NULL;
        }
    };

    SliceStatsStrategy createSliceStatsStrategy(ModelFlowNode modelFlowNode);
}
