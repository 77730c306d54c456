/*
 * Adapts a Cascading flow step into the model state tree, holding a process ID, a counter strategy
 * and the ModelStepStats that every lifecycle mark and status query forwards to. Constructors
 * taking an ElementGraph serve the planner: they copy the process ID and descriptors from a
 * ModelElementGraph but set no flow and build no stats. Constructors taking a ModelFlow set the
 * flow and register the step with it. They then call initializeStats, which creates the stats and
 * adds them to the flow stats. Nodes join through addFlowNode, which needs those stats, and the
 * vertices of the FlowNodeGraph are the step's children.
 */
package driven.model;

import cascading.flow.FlowNode;
import cascading.flow.FlowProcess;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.FlowStepJob;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.Visibility;
import cascading.management.state.ClientState;
import cascading.stats.CascadingStats;

import driven.model.stats.CounterStrategy;
import driven.model.stats.CounterStrategyFactory;
import driven.model.stats.ModelStepStats;
import driven.model.stats.SliceStatsStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Union of Driven Model and Cascading FlowStep<Config>
 * 
 */
public class ModelFlowStep extends BaseFlowStep<Properties> implements ModelState {

	/**
	 * Starts as the NULL strategy, and setCounterStrategy ignores null, so this field is never
	 * null.
	 */
	private CounterStrategy counterStrategy = CounterStrategy.NULL;
	/**
	 * Null until initializeStats or setModelStepStats runs; the marks, the queries and addFlowNode
	 * all dereference it.
	 */
	private ModelStepStats stepStats;
	private String processID;

	public ModelFlowStep(ElementGraph elementStepGraph, FlowNodeGraph flowNodeGraph) {
		// A null factory leaves the NULL counter strategy in place.
		this(elementStepGraph, flowNodeGraph, null);
	}

	public ModelFlowStep(ElementGraph elementStepGraph, FlowNodeGraph flowNodeGraph, CounterStrategyFactory counterStrategyFactory) {
		super(elementStepGraph, flowNodeGraph);
		// Only a ModelElementGraph carries a process ID and descriptors here; other graph types
		// leave processID null and the descriptor unset by this constructor.
		if (elementStepGraph instanceof ModelElementGraph) {
			this.processID = ((ModelElementGraph)elementStepGraph).getProcessID();
			setFlowStepDescriptor(((ModelElementGraph)elementStepGraph).getDescriptors());
		}
		if (counterStrategyFactory != null) {
			setCounterStrategy(counterStrategyFactory.createCounterStrategy(this));
		}
	}

	public ModelFlowStep(ElementGraph elementStepGraph, FlowNodeGraph flowNodeGraph, Map<String, String> flowStepDescriptor, CounterStrategyFactory counterStrategyFactory) {
		super(elementStepGraph, flowNodeGraph);
		// The flowStepDescriptor argument is used only inside this branch, so it is dropped for
		// other graph types.
		if (elementStepGraph instanceof ModelElementGraph) {
			this.processID = ((ModelElementGraph)elementStepGraph).getProcessID();
			Map<String, String> descriptors = ((ModelElementGraph)elementStepGraph).getDescriptors();
			// An empty or null graph map yields the argument as is, while a non-empty argument
			// overrides matching keys in a copy. For graph {a=1, b=2} and argument {b=3}, the
			// result is {a=1, b=3}, and the graph's own map is left unchanged.
			if (descriptors == null || descriptors.isEmpty()) {
				descriptors = flowStepDescriptor;
			} else {
				if (flowStepDescriptor != null && !flowStepDescriptor.isEmpty()) {
					descriptors = new HashMap<String, String>(descriptors);
					descriptors.putAll(flowStepDescriptor);
				}
			}
			setFlowStepDescriptor(descriptors);
		}
		if (counterStrategyFactory != null) {
			setCounterStrategy(counterStrategyFactory.createCounterStrategy(this));
		}
	}

	public ModelFlowStep(String name, int ordinal, Map<String, String> flowStepDescriptor) {
		// These three constructors set no flow, counter strategy or stats; afterwards only
		// initializeStats or setModelStepStats gives them stats.
		super(name, ordinal, flowStepDescriptor);
	}

	public ModelFlowStep(String name, int ordinal, FlowNodeGraph flowNodeGraph) {
		super(name, ordinal, flowNodeGraph, null);
	}

	public ModelFlowStep(String name, int ordinal, FlowNodeGraph flowNodeGraph, Map<String, String> flowStepDescriptor) {
		super(name, ordinal, flowNodeGraph, flowStepDescriptor);
	}

	public ModelFlowStep(ModelFlow modelFlow, String name, int ordinal, Map<String, String> flowStepDescriptor, CounterStrategy counterStrategy) {
		this(modelFlow, name, ordinal, null, flowStepDescriptor, counterStrategy);
	}

	public ModelFlowStep(ModelFlow modelFlow, String name, int ordinal, FlowNodeGraph flowNodeGraph, Map<String, String> flowStepDescriptor, CounterStrategy counterStrategy) {
		super(name, ordinal, flowNodeGraph, flowStepDescriptor);
		// The flow must be set before initializeStats, which reads the flow's client state and
		// adds the stats to the flow stats.
		setCounterStrategy(counterStrategy);
		setFlow(modelFlow);
		modelFlow.addFlowStep(this);
		initializeStats();
	}

	public ModelFlowStep(ModelFlow modelFlow, String name, int ordinal, CounterStrategyFactory counterStrategyFactory) {
		// Supplies an empty FlowNodeGraph so that nodes can be added and children listed.
		this(modelFlow, name, ordinal, new FlowNodeGraph(), counterStrategyFactory);
	}

	public ModelFlowStep(ModelFlow modelFlow, String name, int ordinal, FlowNodeGraph flowNodeGraph, CounterStrategyFactory counterStrategyFactory) {
		this(modelFlow, name, ordinal, flowNodeGraph, null, counterStrategyFactory);
	}

	public ModelFlowStep(ModelFlow modelFlow, String name, int ordinal, FlowNodeGraph flowNodeGraph, Map<String, String> flowStepDescriptor, CounterStrategyFactory counterStrategyFactory) {
		super(name, ordinal, flowNodeGraph, flowStepDescriptor);
		// The factory sees this step before its flow is set; a null factory keeps the NULL strategy.
		if (counterStrategyFactory != null) {
			setCounterStrategy(counterStrategyFactory.createCounterStrategy(this));
		}
		setFlow(modelFlow);
		modelFlow.addFlowStep(this);
		initializeStats();
	}

	@Override
	protected void addAllGroups() {
	}

	@Override
	public ProcessType getProcessType() {
		return ProcessType.STEP;
	}

	@Override
	public ProcessStatus getProcessStatus() {
		return ProcessStatus.from(getStatus());
	}

	@Override
	public ModelState getParentState() {
		return getFlow();
	}

	public void setModelStepStats(ModelStepStats modelStepStats) {
		stepStats = modelStepStats;
	}

	@Override
	public CounterStrategy getCounterStrategy() {
		return counterStrategy;
	}

	@Override
	public SliceStatsStrategy getSliceStatsStrategy() {
		// The step keeps no slice-stats strategy; slice stats are set up on nodes.
		return null;
	}

	private void setCounterStrategy(CounterStrategy counterStrategy) {
		// A null argument keeps the current strategy, which is NULL by default.
		if (counterStrategy != null) { 
			this.counterStrategy = counterStrategy;
		}
	}

	@Override
	public void initializeStats() {
		// Replaces any existing stats, registers the new ones with the flow stats and marks them
		// pending.
		stepStats = createPrepareStepStats(); // prep the step stats (lifecycle) state
		getFlow().getFlowStats().addStepStats(stepStats);
		stepStats.markPending();
	}

	private ModelStepStats createPrepareStepStats() {
		// The counter strategy is captured here, so it must be set before the stats are created,
		// as the constructors calling initializeStats do.
		ModelStepStats result = new ModelStepStats( this, getFlow().getClientState(), counterStrategy );
		result.prepare();
		return result;
	}

	@Override
	@Property(name = "processID", visibility = Visibility.PUBLIC)
	@PropertyDescription("The native id or name of the current process")
	public String getProcessID() {
		return processID;
	}

	@Override
	public Collection<ModelState> getChildren() {
		ArrayList<ModelState> result = new ArrayList<ModelState>();
		// Each vertex is cast to ModelState, so every node in the graph must implement it, as
		// ModelFlowNode does.
		for (FlowNode node : getFlowNodeGraph().vertexSet()) {
			result.add((ModelState) node);
		}
		return result;
	}

	@Override
	public Map<String, ModelState> getChildrenByProcessID() {
		// LinkedHashMap keeps vertex iteration order; when nodes share a process ID, null
		// included, only the last one remains.
		Map<String, ModelState> map = new LinkedHashMap<String, ModelState>();
		for (FlowNode flowNode : getFlowNodeGraph().vertexSet()) {
			ModelState modelState = (ModelState) flowNode;
			map.put(modelState.getProcessID(), modelState);
		}
		return map;
	}

	@Override
	public void markPending() {
		getFlowStepStats().markPending();
	}

	@Override
	public void markSkipped() {
		getFlowStepStats().markSkipped();
	}

	@Override
	public void markStarted() {
		// The stats change before listeners fire, so starting listeners see the started status.
		getFlowStepStats().markStarted();
		fireOnStarting();
	}


	@Override
	public void markSubmitted() {
		getFlowStepStats().markSubmitted();
	}

	@Override
	public void markRunning() {
		getFlowStepStats().markRunning();
		fireOnRunning();
	}

	@Override
	public void markStopped() {
		// Stopping listeners fire before the stats change, so they still see the status held
		// before the stop.
		fireOnStopping();
		getFlowStepStats().markStopped();

	}

	@Override
	public void markFailed() {
		// Delegates with a null throwable, which is also what fireOnThrowable receives.
		markFailed((Throwable)null);
	}

	@Override
	public void markFailed(Throwable throwable) {
		getFlowStepStats().markFailed(throwable);
		fireOnThrowable(throwable);
	}

	@Override
	public void markFailed(String[] throwableTrace) {
		// Unlike the throwable form, a failure given as a trace string array fires no listener
		// event.
		getFlowStepStats().markFailed(throwableTrace);
	}

	@Override
	public void markSuccessful() {
		getFlowStepStats().markSuccessful();
		// Completed listeners fire after the stats are marked successful.
		fireOnCompleted();
	}

	@Override
	public boolean isPending() {
		return getFlowStepStats().isPending();
	}

	@Override
	public boolean isSkipped() {
		return getFlowStepStats().isSkipped();
	}

	@Override
	public boolean isStarted() {
		return getFlowStepStats().isStarted();
	}

	@Override
	public boolean isSubmitted() {
		return getFlowStepStats().isSubmitted();
	}

	@Override
	public boolean isRunning() {
		return getFlowStepStats().isRunning();
	}

	@Override
	public boolean isEngaged() {
		return getFlowStepStats().isEngaged();
	}

	@Override
	public boolean isSuccessful() {
		return getFlowStepStats().isSuccessful();
	}

	@Override
	public boolean isFailed() {
		return getFlowStepStats().isFailed();
	}

	@Override
	public boolean isStopped() {
		return getFlowStepStats().isStopped();
	}

	@Override
	public boolean isFinished() {
		return getFlowStepStats().isFinished();
	}

	@Override
	public CascadingStats.Status getStatus() {
		return getFlowStepStats().getStatus();
	}

	@Override
	public Properties createInitializedConfig(FlowProcess<Properties> flowProcess, Properties parent) {
		return null;
	}

	@Override
	public void clean(Properties config) {
	}

	@Override
	protected FlowStepJob createFlowStepJob(ClientState clientState, FlowProcess<Properties> flowProcess, Properties initializedStepConfig) {
		return null;
	}

	@Override
	public ModelStepStats getFlowStepStats() {
		return stepStats;
	}

	@Override
	public ModelFlow getFlow() {
		// The cast throws ClassCastException if the flow set on this step is not a ModelFlow.
		return (ModelFlow) super.getFlow();
	}

	public void addFlowNode(ModelFlowNode modelFlowNode) {
		// The vertex is added first, then the node's stats join the step stats, which needs this
		// step's stats to exist. Finally the node's back-reference is set to this step.
		getFlowNodeGraph().addVertex(modelFlowNode);
		getFlowStepStats().addNodeStats(modelFlowNode.getFlowNodeStats());
		modelFlowNode.setFlowStep(this);
	}

}
