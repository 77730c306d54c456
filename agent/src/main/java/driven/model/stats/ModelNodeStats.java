/*
 * Node stats fed by two strategies, each replaced by its NULL form when null. The counter strategy
 * supplies the counters, and the slice strategy supplies the slices, which are gathered on each
 * captureDetail and served as children.
 */
package driven.model.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import cascading.flow.FlowNode;
import cascading.management.state.ClientState;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;

/**
 * A model node's stats: its slices are those its slice strategy last gave, and its counters the
 * counter strategy's when it has one, else its slices'.
 */
public class ModelNodeStats extends FlowNodeStats {

    private final CounterStrategy counterStrategy;
    private final SliceStatsStrategy sliceStatsStrategy;
    private final Map<String, FlowSliceStats> slices = new LinkedHashMap<>();

    public ModelNodeStats(FlowNode flowNode, ClientState clientState, CounterStrategy counterStrategy, SliceStatsStrategy sliceStatsStrategy) {
        super(flowNode, clientState);
        this.counterStrategy = counterStrategy == null ? CounterStrategy.NULL : counterStrategy;
        this.sliceStatsStrategy = sliceStatsStrategy == null ? SliceStatsStrategy.NULL : sliceStatsStrategy;

        // The node's kind is the name of the slice strategy's kind, left unset when the strategy
        // has none.
        if (this.sliceStatsStrategy.getKind() != null)
            setKind(this.sliceStatsStrategy.getKind().name());
    }

    @Override
    protected boolean countsChildren() {
        // Slices are counted only when there is no counter strategy and the slices carry counters;
        // the NULL slice strategy reports false.
        return counterStrategy == CounterStrategy.NULL && sliceStatsStrategy.flowSliceStatsProvideCounters();
    }

    @Override
    public synchronized void captureDetail() {
        setCounters(counterStrategy.fetchCounters());
        // putAll keeps slices from earlier captures and replaces any reported again under the same
        // id, so a slice the strategy stops reporting stays listed.
        slices.putAll(sliceStatsStrategy.getFlowSliceStats());
    }

    @Override
    public synchronized Collection<FlowSliceStats> getChildren() {
        // Returns a copy taken under the lock, so callers can iterate while captureDetail adds
        // slices.
        return new ArrayList<>(slices.values());
    }
}
