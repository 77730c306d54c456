/*
 * Supplies the Cascading planner with ModelFlowSteps whose counter strategy factory comes from the
 * ModelApp, and uses the ModelApp's node factory for their nodes.
 */
package driven.model;

import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStepFactory;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.process.FlowNodeFactory;
import cascading.flow.planner.process.FlowNodeGraph;

/**
 * Properties here is a type variable that hides java.util.Properties, not that class itself.
 */
public class ModelFlowStepFactory<Properties> extends BaseFlowStepFactory<Properties> {

	private ModelApp modelApp;
	
	/**
	 * The constructors without a ModelApp leave modelApp null, so createFlowStep needs the
	 * ModelApp constructor.
	 */
	public ModelFlowStepFactory() {
		super(new ModelFlowNodeFactory());
	}
	
	public ModelFlowStepFactory(FlowNodeFactory flowNodeFactory) {
		super(flowNodeFactory);
	}

	public ModelFlowStepFactory(ModelApp modelApp) {
		super(modelApp.getModelFlowNodeFactory());
		this.modelApp = modelApp;
	}

	@Override
	public FlowStep<Properties> createFlowStep(ElementGraph stepElementGraph, FlowNodeGraph flowNodeGraph) {
		return (FlowStep<Properties>) new ModelFlowStep(stepElementGraph, flowNodeGraph, modelApp.getCounterStrategyFactory());
	}
	
}
