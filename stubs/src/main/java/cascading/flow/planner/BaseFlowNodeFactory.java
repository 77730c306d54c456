/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the planner's maker of nodes.
 */
package cascading.flow.planner;

import java.util.List;

import cascading.flow.FlowNode;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowNodeFactory;

public abstract class BaseFlowNodeFactory implements FlowNodeFactory {

  public BaseFlowNodeFactory() {
  }

  public abstract FlowNode createFlowNode(FlowElementGraph flowElementGraph, ElementGraph nodeSubGraph, List<? extends ElementGraph> pipelineGraphs);
}
