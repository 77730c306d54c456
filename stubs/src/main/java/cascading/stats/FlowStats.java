/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a flow's stats, with its steps' stats as children.
 */
package cascading.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cascading.flow.Flow;
import cascading.management.state.ClientState;
import cascading.property.AppProps;

public class FlowStats extends CascadingStats<FlowStepStats> {

  private final Flow flow;
  private final List<FlowStepStats> stepStats = new ArrayList<>();

  public FlowStats(Flow flow, ClientState clientState) {
    super(flow.getName(), clientState);
    this.flow = flow;
  }

  public Flow getFlow() {
    return flow;
  }

  @Override
  public String getID() {
    return flow.getID();
  }

  public String getAppID() {
    return AppProps.getApplicationID(flow.getConfigAsProperties());
  }

  public String getAppName() {
    return AppProps.getApplicationName(flow.getConfigAsProperties());
  }

  public void addStepStats(FlowStepStats flowStepStats) {
    stepStats.add(flowStepStats);
  }

  public List<FlowStepStats> getFlowStepStats() {
    if (stepStats.isEmpty()) {
      for (Object step : flow.getFlowSteps()) {
        // a step whose stats are not made yet, e.g. while its flow is made, has none to count
        FlowStepStats flowStepStats = ((cascading.flow.FlowStep) step).getFlowStepStats();
        if (flowStepStats != null) {
          stepStats.add(flowStepStats);
        }
      }
    }
    return stepStats;
  }

  @Override
  public void recordInfo() {
    if (clientState != null) {
      clientState.recordFlow(flow);
    }
  }

  /** A flow pending since it was made holds all its steps once it starts: it is recorded again. */
  @Override
  public void markStarted() {
    recordInfo();
    super.markStarted();
  }

  @Override
  public void captureDetail() {
  }

  @Override
  public Collection<FlowStepStats> getChildren() {
    return getFlowStepStats();
  }
}
