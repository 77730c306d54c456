package driven.model.stats;

import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowStepStats;

/**
 * A model step's stats: its counters and status URL come from its counter strategy when it has
 * one, else the counters are its nodes'.
 */
public class ModelStepStats extends FlowStepStats {

    private final CounterStrategy counterStrategy;

    public ModelStepStats(FlowStep flowStep, ClientState clientState, CounterStrategy counterStrategy) {
        super(flowStep, clientState);
        // Null becomes NULL, so the counters and the URL are never read from null.
        this.counterStrategy = counterStrategy == null ? CounterStrategy.NULL : counterStrategy;
    }

    @Override
    protected boolean countsChildren() {
        // An identity check: only NULL lets the step sum its nodes' counters.
        return counterStrategy == CounterStrategy.NULL;
    }

    @Override
    public String getProcessStatusURL() {
        // With NULL this is null.
        return counterStrategy.getTrackingURL();
    }

    /**
     * Fetches the counters, and the node's slices with them.
     */
    @Override
    public void captureDetail() {
        setCounters(counterStrategy.fetchCounters());

        // The node stats are captured after the step's own counters, and each node fetches its own
        // counters and slices.
        for (FlowNodeStats nodeStats : getChildren())
            nodeStats.captureDetail();
    }
}
