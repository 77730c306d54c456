/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the base of every step; it keeps the step's state, its node graph and its stats, and runs the step's work when the flow runs it.
 */
package cascading.flow.planner;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.graph.SimpleDirectedGraph;

import cascading.flow.Flow;
import cascading.flow.FlowElement;
import cascading.flow.FlowProcess;
import cascading.flow.FlowStep;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.management.state.ClientState;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;
import cascading.util.Util;

public abstract class BaseFlowStep<Config> implements FlowStep<Config> {

  private final String id = Util.createUniqueID();
  private final String name;
  private final int ordinal;
  private Flow<Config> flow;
  private Config config;
  private ElementGraph elementGraph;
  private FlowNodeGraph flowNodeGraph;
  private Map<String, String> flowStepDescriptor = new LinkedHashMap<>();
  protected final Set<Tap> sources = new LinkedHashSet<>();
  protected final Set<Tap> sinks = new LinkedHashSet<>();
  protected FlowStepStats flowStepStats;
  protected FlowStepJob flowStepJob;

  protected BaseFlowStep(ElementGraph elementGraph, FlowNodeGraph flowNodeGraph) {
    this("step", 1, elementGraph, flowNodeGraph, null);
  }

  protected BaseFlowStep(String name, int ordinal, ElementGraph elementGraph, FlowNodeGraph flowNodeGraph, Map<String, String> flowStepDescriptor) {
    this(name, ordinal, flowNodeGraph, flowStepDescriptor);
    this.elementGraph = elementGraph;
  }

  protected BaseFlowStep(String name, int ordinal, Map<String, String> flowStepDescriptor) {
    this(name, ordinal, new FlowNodeGraph(), flowStepDescriptor);
  }

  protected BaseFlowStep(String name, int ordinal, FlowNodeGraph flowNodeGraph, Map<String, String> flowStepDescriptor) {
    this.name = name;
    this.ordinal = ordinal;
    this.flowNodeGraph = flowNodeGraph;
    setFlowStepDescriptor(flowStepDescriptor);
  }

  protected void addAllGroups() {
  }

  public abstract Config createInitializedConfig(FlowProcess<Config> flowProcess, Config parentConfig);

  public abstract void clean(Config config);

  protected abstract FlowStepJob createFlowStepJob(ClientState clientState, FlowProcess<Config> flowProcess, Config initializedStepConfig);

  /** The step's work when the flow runs it; the stand-in processes no data. */
  public void run() {
  }

  public FlowStepJob getFlowStepJob() {
    if (flowStepJob == null) {
      flowStepJob = createFlowStepJob(flow == null ? null : ((cascading.flow.BaseFlow) flow).getClientState(), null, config);
    }
    return flowStepJob;
  }

  /**
   * Both arguments are ignored in this stub: the job is built once, with a null flow process and
   * the flow's own config, whereas Cascading first makes an initialized step config from the
   * parent config it is given.
   */
  public FlowStepJob getFlowStepJob(FlowProcess<Config> flowProcess, Config parentConfig) {
    return getFlowStepJob();
  }

  /** The Cascading 2 element graph of the step. */
  public SimpleDirectedGraph<FlowElement, Scope> getGraph() {
    // Always null in this stub, unlike Cascading 2, which returns the step's graph; HadoopFlowStep
    // overrides it.
    return null;
  }

  public ElementGraph getElementGraph() {
    return elementGraph;
  }

  public void setFlowStepDescriptor(Map<String, String> flowStepDescriptor) {
    this.flowStepDescriptor = flowStepDescriptor == null ? new LinkedHashMap<String, String>() : flowStepDescriptor;
  }

  public Map<String, String> getFlowStepDescriptor() {
    return flowStepDescriptor;
  }

  public void setFlow(Flow<Config> flow) {
    this.flow = flow;
    if (flow != null) {
      this.config = flow.getConfig();
    }
  }

  @Override
  public Flow<Config> getFlow() {
    return flow;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  public int getOrdinal() {
    return ordinal;
  }

  @Override
  public String getFlowID() {
    return flow == null ? null : flow.getID();
  }

  @Override
  public Config getConfig() {
    return config;
  }

  @Override
  public FlowStepStats getFlowStepStats() {
    return flowStepStats;
  }

  @Override
  public FlowNodeGraph getFlowNodeGraph() {
    return flowNodeGraph;
  }

  @Override
  public Set<Tap> getSources() {
    return sources;
  }

  @Override
  public Set<Tap> getSinks() {
    return sinks;
  }

  @Override
  public Set<Tap> getSourceTaps() {
    return sources;
  }

  @Override
  public Set<Tap> getSinkTaps() {
    return sinks;
  }

  /**
   * Always empty in this stub, while Cascading's step returns the trap taps planned for it.
   */
  @Override
  public Collection<Tap> getTraps() {
    return Collections.emptySet();
  }

  @Override
  public Map<String, String> getProcessAnnotations() {
    return Collections.emptyMap();
  }

  /**
   * This fire method and the four after it have empty bodies in this stub, so no step listener is
   * ever called, unlike Cascading, which notifies the step's listeners.
   */
  protected void fireOnStarting() {
  }

  protected void fireOnRunning() {
  }

  protected void fireOnStopping() {
  }

  protected void fireOnCompleted() {
  }

  protected void fireOnThrowable(Throwable throwable) {
  }
}
