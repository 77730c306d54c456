/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: static access to a flow's planner graphs.
 */
package cascading.flow;

import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.graph.FlowElementGraph;

public class Flows {

  /**
   * The step graph the flow holds: the Cascading 2 or the Cascading 3 kind, whichever the caller
   * reads.
   */
  public static <G> G getStepGraphFrom(Flow flow) {
    return (G) ((BaseFlow) flow).getStepGraph();
  }

  public static ElementGraph getPipeGraphFrom(Flow flow) {
    return ((BaseFlow) flow).getPipeGraph();
  }

  public static FlowElementGraph getFlowElementGraphFrom(Flow flow) {
    return ((BaseFlow) flow).getFlowElementGraph();
  }
}
