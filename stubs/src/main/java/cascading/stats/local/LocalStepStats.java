/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the stats of a step run in local mode.
 */
package cascading.stats.local;

import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.stats.FlowStepStats;

public class LocalStepStats extends FlowStepStats {

  public LocalStepStats(FlowStep flowStep, ClientState clientState) {
    super(flowStep, clientState);
  }
}
