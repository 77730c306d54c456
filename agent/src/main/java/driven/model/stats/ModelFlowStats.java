/*
 * Flow stats whose counters come from a counter strategy; a null strategy becomes
 * CounterStrategy.NULL, and only then does the host count the flow's steps instead.
 */
package driven.model.stats;

import cascading.flow.Flow;
import cascading.management.state.ClientState;
import cascading.stats.FlowStats;

/**
 * A model flow's stats: its counters are the strategy's when it has one, else its steps'.
 */
public class ModelFlowStats extends FlowStats {

    private CounterStrategy counterStrategy;

    public ModelFlowStats(Flow flow, ClientState clientState, CounterStrategy counterStrategy) {
        super(flow, clientState);
        setCounterStrategy(counterStrategy);
    }

    public void setCounterStrategy(CounterStrategy counterStrategy) {
        this.counterStrategy = counterStrategy == null ? CounterStrategy.NULL : counterStrategy;
    }

    @Override
    protected boolean countsChildren() {
        return counterStrategy == CounterStrategy.NULL;
    }

    @Override
    public void captureDetail() {
        // Each capture replaces the counters with a fresh fetch; under the NULL strategy that is
        // an empty map.
        setCounters(counterStrategy.fetchCounters());
    }
}
