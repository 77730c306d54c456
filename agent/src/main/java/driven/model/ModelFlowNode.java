/*
 * Adapts a Cascading flow node into the model state tree, holding a process ID and the counter and
 * slice-stats strategies that feed its ModelNodeStats. Every lifecycle mark and status query is
 * forwarded to that stats object, so the stats must exist before any of them is called.
 * Constructors that take a ModelFlowStep build and prepare the stats at once and register the node
 * with the step. That registration adds the node to the step's node graph and its stats to the
 * step stats. The planner constructor taking an ElementGraph sets no step and no stats, and
 * initializeStats then needs a step whose flow is set.
 */
package driven.model;

import cascading.flow.planner.BaseFlowNode;
import cascading.flow.planner.graph.ElementGraph;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.Visibility;
import cascading.stats.CascadingStats;
import cascading.tap.Tap;

import driven.model.stats.CounterStrategy;
import driven.model.stats.CounterStrategyFactory;
import driven.model.stats.ModelNodeStats;
import driven.model.stats.SliceStatsStrategy;
import driven.model.stats.SliceStatsStrategyFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * Union of Driven Model and Cascading FlowNode&lt;Config&gt;
 * 
 */
public class ModelFlowNode extends BaseFlowNode implements ModelState {

	/**
	 * Set only when the node is built from a ModelElementGraph; otherwise it is null, and nodes
	 * sharing a null ID overwrite each other in the step's getChildrenByProcessID map.
	 */
	private String processID;
	/**
	 * Both strategies are handed to ModelNodeStats when the stats are created, so they must be
	 * assigned before createPrepareNodeStats runs.
	 */
	private CounterStrategy counterStrategy;
	private SliceStatsStrategy sliceStatsStrategy;
	
	public ModelFlowNode(String name, int ordinal, ModelFlowStep modelFlowStep, Collection<Tap> sources, Collection<Tap> sinks, CounterStrategyFactory counterStrategyFactory, SliceStatsStrategyFactory sliceStatsStrategyFactory) {
		// The null descriptor selects the factory-based constructor, which calls each factory with
		// this node.
		this(name, ordinal, modelFlowStep, sources, sinks, null, counterStrategyFactory, sliceStatsStrategyFactory);
	}

	public ModelFlowNode(String name, int ordinal, ModelFlowStep modelFlowStep, Collection<Tap> sources, Collection<Tap> sinks, Map<String, String> flowNodeDescriptor, CounterStrategy counterStrategy, SliceStatsStrategy sliceStatsStrategy) {
		// Order matters: the step must be set before the stats are built, because the stats read
		// the step's flow client state. The stats must also exist before addFlowNode, which adds
		// them to the step stats.
		super(name, ordinal, flowNodeDescriptor);
		setFlowStep(modelFlowStep);
		// Copies into new sets, so later changes to the caller's collections don't reach this node
		// and duplicate taps collapse.
		sourceTaps = new HashSet<Tap>(sources);
		sinkTaps = new HashSet<Tap>(sinks);

		this.counterStrategy = counterStrategy;
		this.sliceStatsStrategy = sliceStatsStrategy;

		this.flowNodeStats = createPrepareNodeStats();
		modelFlowStep.addFlowNode(this);
	}
	
	public ModelFlowNode(String name, int ordinal, ModelFlowStep modelFlowStep, Collection<Tap> sources, Collection<Tap> sinks, Map<String, String> flowNodeDescriptor, CounterStrategyFactory counterStrategyFactory, SliceStatsStrategyFactory sliceStatsStrategyFactory) {
		super(name, ordinal, flowNodeDescriptor);
		setFlowStep(modelFlowStep);
		sourceTaps = new HashSet<Tap>(sources);
		sinkTaps = new HashSet<Tap>(sinks);

		// The factories receive this node with its step already set but before its stats exist.
		this.counterStrategy = counterStrategyFactory.createCounterStrategy(this);
		this.sliceStatsStrategy = sliceStatsStrategyFactory.createSliceStatsStrategy(this);

		this.flowNodeStats = createPrepareNodeStats();
		modelFlowStep.addFlowNode(this);
	}
	
	public ModelFlowNode(ElementGraph nodeSubGraph,CounterStrategyFactory counterStrategyFactory, SliceStatsStrategyFactory sliceStatsStrategyFactory) {
		// This is the planner path: no step is set and no stats are built here, so initializeStats
		// must be called once a step with a flow is attached.
		super(nodeSubGraph);
		this.counterStrategy = counterStrategyFactory.createCounterStrategy(this);
		this.sliceStatsStrategy = sliceStatsStrategyFactory.createSliceStatsStrategy(this);
		// Other ElementGraph types leave processID null and the descriptor as the superclass set
		// it.
		if (nodeSubGraph instanceof ModelElementGraph) {
			this.processID = ((ModelElementGraph)nodeSubGraph).getProcessID();
			setFlowNodeDescriptor(((ModelElementGraph)nodeSubGraph).getDescriptors());
		}
	}

	public ModelFlowNode(ElementGraph nodeSubGraph, Map<String, String> flowNodeDescriptor) {
		// Strategies stay null on this path, so stats built later receive null strategies.
		super(nodeSubGraph, flowNodeDescriptor);
	}

	@Override
	public ProcessType getProcessType() {
		return ProcessType.NODE;
	}

	@Override
	public ProcessStatus getProcessStatus() {
		return ProcessStatus.from(getStatus());
	}

	@Override
	public ModelFlowStep getFlowStep() {
		// The cast throws ClassCastException if the step set on this node is not a ModelFlowStep.
		return (ModelFlowStep) super.getFlowStep();
	}

	@Override
	public ModelState getParentState() {
		return getFlowStep();
	}

	@Override
	public CounterStrategy getCounterStrategy() {
		return counterStrategy;
	}

	@Override
	public SliceStatsStrategy getSliceStatsStrategy() {
		return sliceStatsStrategy;
	}

	@Override
	public void initializeStats() {
		// Replaces any stats made by a constructor, adds the new ones to the step stats and marks
		// them pending; this needs a step whose flow is set.
		this.flowNodeStats = createPrepareNodeStats(); // prep the node stats (lifecycle) state
		getFlowStep().getFlowStepStats().addNodeStats( flowNodeStats );	
		flowNodeStats.markPending();
	}

	private ModelNodeStats createPrepareNodeStats() {
		// Reads the client state through the step and its flow, so both must be set before this
		// call.
		ModelNodeStats modelNodeStats = new ModelNodeStats( this, getFlowStep().getFlow().getClientState(), counterStrategy, sliceStatsStrategy );
		modelNodeStats.prepare();
		return modelNodeStats;
	}
	
	@Override
	public Collection<? extends Tap> getTraps() {
		return Collections.emptyList();
	}

	@Override
	@Property(name = "processID", visibility = Visibility.PUBLIC)
	@PropertyDescription("The native id or name of the current process")
	public String getProcessID() {
		return processID;
	}

	@Override
	public Collection<ModelState> getChildren() {
		// Nodes are leaves of the model tree, with no children and no traps.
		return Collections.emptyList();
	}

	@Override
	public Map<String, ModelState> getChildrenByProcessID() {
		return Collections.emptyMap();
	}

	@Override
	public void markPending() {
		// Each mark and query below forwards to the current node stats; on the planner path they
		// throw NullPointerException until initializeStats has run.
		getFlowNodeStats().markPending();		
	}

	@Override
	public void markSkipped() {
		getFlowNodeStats().markSkipped();		
	}

	@Override
	public void markStarted() {
		getFlowNodeStats().markStarted();		
	}

	@Override
	public void markSubmitted() {
		getFlowNodeStats().markSubmitted();		
	}

	@Override
	public void markRunning() {
		getFlowNodeStats().markRunning();		
	}

	@Override
	public void markStopped() {
		getFlowNodeStats().markStopped();		
	}

	@Override
	public void markFailed() {
		// Delegates with a null throwable, recording a failure with no cause.
		markFailed((Throwable)null);
	}

	@Override
	public void markFailed(Throwable throwable) {
		getFlowNodeStats().markFailed(throwable);	
	}

	@Override
	public void markFailed(String[] throwableTrace) {
		getFlowNodeStats().markFailed(throwableTrace);	
	}

	@Override
	public void markSuccessful() {
		getFlowNodeStats().markSuccessful();		
	}

	@Override
	public boolean isPending() {
		return getFlowNodeStats().isPending();
	}

	@Override
	public boolean isSkipped() {
		return getFlowNodeStats().isSkipped();
	}

	@Override
	public boolean isStarted() {
		return getFlowNodeStats().isStarted();
	}

	@Override
	public boolean isSubmitted() {
		return getFlowNodeStats().isSubmitted();
	}

	@Override
	public boolean isRunning() {
		return getFlowNodeStats().isRunning();
	}

	@Override
	public boolean isEngaged() {
		return getFlowNodeStats().isEngaged();
	}

	@Override
	public boolean isSuccessful() {
		return getFlowNodeStats().isSuccessful();
	}

	@Override
	public boolean isFailed() {
		return getFlowNodeStats().isFailed();
	}

	@Override
	public boolean isStopped() {
		return getFlowNodeStats().isStopped();
	}

	@Override
	public boolean isFinished() {
		return getFlowNodeStats().isFinished();
	}

	@Override
	public CascadingStats.Status getStatus() {
		// Status comes from the node stats, and getProcessStatus converts this same value into a
		// ProcessStatus.
		return getFlowNodeStats().getStatus();
	}

}
