/*
 * Supplies the Cascading planner with a ModelFlowNode for each node subgraph, built with the
 * counter and slice-stats strategy factories from the ModelApp.
 */
package driven.model;

import cascading.flow.FlowNode;
import cascading.flow.planner.BaseFlowNodeFactory;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.FlowElementGraph;

import java.util.List;

public class ModelFlowNodeFactory extends BaseFlowNodeFactory {

	/**
	 * Null after the no-argument constructor; it must be set through setModelApp before
	 * createFlowNode runs.
	 */
	private ModelApp modelApp;
	
	public ModelFlowNodeFactory() {}

	public ModelFlowNodeFactory(ModelApp modelApp) {
		this.modelApp = modelApp;
	}

	public void setModelApp(ModelApp modelApp) {
		this.modelApp = modelApp;
	}

	@Override
	public FlowNode createFlowNode(FlowElementGraph flowElementGraph, ElementGraph nodeSubGraph, List<? extends ElementGraph> pipelineGraphs) {
		// Only the node subgraph is used; the flow graph and pipeline graphs are ignored.
		return new ModelFlowNode(nodeSubGraph, modelApp.getCounterStrategyFactory(), modelApp.getSliceStatsStrategyFactory() );
	}
	
}
