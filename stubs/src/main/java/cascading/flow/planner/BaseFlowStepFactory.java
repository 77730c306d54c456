/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the planner's maker of steps.
 */
package cascading.flow.planner;

import cascading.flow.FlowStep;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.process.FlowNodeFactory;
import cascading.flow.planner.process.FlowNodeGraph;

public abstract class BaseFlowStepFactory<Config> {

  private final FlowNodeFactory flowNodeFactory;

  public BaseFlowStepFactory(FlowNodeFactory flowNodeFactory) {
    this.flowNodeFactory = flowNodeFactory;
  }

  public FlowNodeFactory getFlowNodeFactory() {
    return flowNodeFactory;
  }

  public abstract FlowStep<Config> createFlowStep(ElementGraph stepElementGraph, FlowNodeGraph flowNodeGraph);
}
