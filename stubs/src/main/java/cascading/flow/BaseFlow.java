/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the base of every flow; it keeps the flow's state and, as the host does, runs its lifecycle: stats from pending to finished, listeners fired, and each change recorded to the client state.
 */
package cascading.flow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import cascading.flow.planner.BaseFlowNode;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.PlannerInfo;
import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.management.CascadingServices;
import cascading.management.UnitOfWorkSpawnStrategy;
import cascading.management.state.ClientState;
import cascading.property.AppProps;
import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;
import cascading.tuple.TupleEntryCollector;
import cascading.tuple.TupleEntryIterator;
import cascading.util.Util;

/**
 * Holds a flow's names, properties and taps, and runs its lifecycle in complete(): the stats are
 * made and marked pending once, and each step is started, run and marked in turn on the calling
 * thread. A throwable fails the current step and the flow before a FlowException is thrown. Unlike
 * Cascading's BaseFlow, it reads and writes no data through its taps.
 */
public abstract class BaseFlow<Config> implements Flow<Config> {

  private final String id = Util.createUniqueID();
  private String name;
  private String tags;
  private final PlatformInfo platformInfo;
  private Config config;
  private final Map<Object, Object> properties = new HashMap<>();
  private final List<FlowListener> listeners = new ArrayList<>();
  private ClientState clientState;

  private Map<String, Tap> sources = new LinkedHashMap<>();
  private Map<String, Tap> sinks = new LinkedHashMap<>();
  private Map<String, Tap> traps = new LinkedHashMap<>();
  private Map<String, Tap> checkpoints = new LinkedHashMap<>();

  protected List<FlowStep<Config>> steps = new ArrayList<>();
  protected Map<String, String> flowDescriptor = new LinkedHashMap<>();
  protected FlowStats flowStats;
  protected FlowElementGraph flowElementGraph;
  protected FlowStepGraph flowStepGraph;

  protected BaseFlow(PlatformInfo platformInfo, String name) {
    this.platformInfo = platformInfo;
    this.name = name;
  }

  protected BaseFlow(PlatformInfo platformInfo, Map<Object, Object> properties, Config defaultConfig, String name, Map<String, String> flowDescriptor) {
    this(platformInfo, name);
    if (flowDescriptor != null) {
      this.flowDescriptor.putAll(flowDescriptor);
    }
    addSessionProperties(properties);
    initConfig(properties, defaultConfig);
  }

  protected void addSessionProperties(Map<Object, Object> properties) {
    if (properties != null) {
      this.properties.putAll(properties);
    }
  }

  protected void initConfig(Map<Object, Object> properties, Config parentConfig) {
    config = parentConfig;
  }

  protected void setConfigProperty(Config config, Object key, Object value) {
  }

  protected Config newConfig(Config defaultConfig) {
    return defaultConfig;
  }

  /** The steps of the step graph, in the order they run, each joined to the flow and its nodes to it. */
  protected void initSteps() {
    if (flowStepGraph == null) {
      return;
    }
    steps = new ArrayList<>();
    for (java.util.Iterator<FlowStep> iterator = flowStepGraph.getTopologicalIterator(); iterator.hasNext(); ) {
      BaseFlowStep<Config> step = (BaseFlowStep<Config>) iterator.next();
      step.setFlow(this);
      for (FlowNode node : step.getFlowNodeGraph().vertexSet()) {
        ((BaseFlowNode) node).setFlowStep(step);
      }
      steps.add(step);
    }
  }

  protected FlowStats createFlowStats() {
    return new FlowStats(this, getClientState());
  }

  protected FlowStats createPrepareFlowStats() {
    flowStats = createFlowStats();
    flowStats.prepare();
    flowStats.markPending();
    return flowStats;
  }

  protected void initializeNewJobsMap() {
  }

  protected void initializeChildStats() {
  }

  protected int getMaxNumParallelSteps() {
    return 1;
  }

  /** The Cascading 2 pipe graph, for flows planned that way. */
  public cascading.flow.planner.ElementGraph getPipeGraph() {
    return null;
  }

  /** The step graph the flow holds, of either version. */
  public Object getStepGraph() {
    return flowStepGraph;
  }

  public FlowElementGraph getFlowElementGraph() {
    return flowElementGraph;
  }

  /** The property naming the document service this flow's version loads. */
  protected String getDocumentServiceKey() {
    return CascadingServices.CASCADING3_DOCUMENT_SERVICE_CLASSNAME;
  }

  public ClientState getClientState() {
    if (clientState == null) {
      clientState = CascadingServices.createClientState(getConfigAsProperties(), getDocumentServiceKey());
    }
    return clientState;
  }

  public PlatformInfo getPlatformInfo() {
    return platformInfo;
  }

  public Map<String, String> getFlowDescriptor() {
    return flowDescriptor;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setTags(String tags) {
    this.tags = tags;
  }

  @Override
  public String getTags() {
    return tags;
  }

  @Override
  public String getCascadeID() {
    // Always null here, so no flow reports a cascade; Cascading's flow returns the id of the
    // cascade that holds it.
    return null;
  }

  @Override
  public Config getConfig() {
    return config;
  }

  @Override
  public Config getConfigCopy() {
    // Gives the same config object, not a copy as Cascading does, so changes made through it reach
    // this flow.
    return config;
  }

  @Override
  public Map<Object, Object> getConfigAsProperties() {
    Properties result = new Properties();
    result.putAll(properties);
    if (config instanceof Map) {
      result.putAll((Map) config);
    }
    // the application id is fixed for the JVM once a flow asks for it
    AppProps.getApplicationID(result);
    return result;
  }

  @Override
  public String getProperty(String key) {
    Object value = getConfigAsProperties().get(key);
    return value == null ? null : value.toString();
  }

  @Override
  public FlowProcess<Config> getFlowProcess() {
    return FlowProcess.NULL;
  }

  @Override
  public FlowStats getFlowStats() {
    return flowStats;
  }

  @Override
  public List<FlowStep<Config>> getFlowSteps() {
    return steps;
  }

  protected void setSources(Map<String, Tap> sources) {
    this.sources = sources == null ? new LinkedHashMap<String, Tap>() : sources;
  }

  protected void setSinks(Map<String, Tap> sinks) {
    this.sinks = sinks == null ? new LinkedHashMap<String, Tap>() : sinks;
  }

  protected void setTraps(Map<String, Tap> traps) {
    this.traps = traps;
  }

  @Override
  public Map<String, Tap> getSources() {
    return Collections.unmodifiableMap(sources);
  }

  @Override
  public Map<String, Tap> getSinks() {
    return Collections.unmodifiableMap(sinks);
  }

  @Override
  public Map<String, Tap> getTraps() {
    return Collections.unmodifiableMap(traps);
  }

  @Override
  public Map<String, Tap> getCheckpoints() {
    return Collections.unmodifiableMap(checkpoints);
  }

  @Override
  public Tap getSource(String name) {
    return sources.get(name);
  }

  @Override
  public Tap getSink(String name) {
    return sinks.get(name);
  }

  @Override
  public PlannerInfo getPlannerInfo() {
    return null;
  }

  @Override
  public boolean stepsAreLocal() {
    return false;
  }

  @Override
  public void addListener(FlowListener flowListener) {
    listeners.add(flowListener);
  }

  protected void fireOnStarting() {
    for (FlowListener listener : new ArrayList<>(listeners)) {
      listener.onStarting(this);
    }
  }

  protected void fireOnStopping() {
    for (FlowListener listener : new ArrayList<>(listeners)) {
      listener.onStopping(this);
    }
  }

  protected void fireOnCompleted() {
    for (FlowListener listener : new ArrayList<>(listeners)) {
      listener.onCompleted(this);
    }
  }

  protected void fireOnThrowable(Throwable throwable) {
    for (FlowListener listener : new ArrayList<>(listeners)) {
      listener.onThrowable(this, throwable);
    }
  }

  @Override
  public void prepare() {
    if (flowStats == null) {
      createPrepareFlowStats();
    }
  }

  @Override
  public void start() {
    prepare();
  }

  @Override
  public void stop() {
    fireOnStopping();
    // Only tells the listeners and marks the stats stopped; Cascading's stop also stops the step
    // jobs still running.
    flowStats.markStopped();
  }

  /**
   * Runs the flow as the host does: the flow and each step go from pending to finished, the
   * client state records every change, and a throwable fails the step and the flow.
   */
  @Override
  public void complete() {
    start();

    for (FlowStep<Config> step : steps) {
      step.getFlowStepStats().markPending();
    }

    fireOnStarting();
    flowStats.markStarted();
    flowStats.markRunning();

    FlowStepStats current = null;
    try {
      for (FlowStep<Config> step : steps) {
        current = step.getFlowStepStats();
        current.markStarted();
        current.markSubmitted();
        current.markRunning();
        ((BaseFlowStep<Config>) step).run();
        current.markSuccessful();
      }
    } catch (Throwable throwable) {
      if (current != null) {
        current.markFailed(throwable);
      }
      flowStats.markFailed(throwable);
      fireOnThrowable(throwable);
      throw new FlowException("flow failed: " + getName(), throwable);
    }

    flowStats.markSuccessful();
    fireOnCompleted();
  }

  @Override
  public void cleanup() {
  }

  @Override
  public boolean isStopJobsOnExit() {
    return true;
  }

  @Override
  public void setSubmitPriority(int priority) {
  }

  @Override
  public FlowSkipStrategy setFlowSkipStrategy(FlowSkipStrategy flowSkipStrategy) {
    return null;
  }

  @Override
  public void setSpawnStrategy(UnitOfWorkSpawnStrategy spawnStrategy) {
  }

  protected void internalStart() {
  }

  protected void internalClean(boolean stop) {
  }

  protected void internalShutdown() {
  }

  @Override
  public boolean areSinksStale() throws IOException {
    // Always stale in this stub, whereas Cascading compares the sinks' modified time with the
    // sources'.
    return true;
  }

  @Override
  public boolean areSourcesNewer(long sinkModified) throws IOException {
    return true;
  }

  @Override
  public long getSinkModified() throws IOException {
    return 0;
  }

  @Override
  public TupleEntryIterator openSource() throws IOException {
    // Cascading opens the source tap for reading here; this stub throws for every tap read or
    // write.
    throw new UnsupportedOperationException("no data processing in the stand-in");
  }

  @Override
  public TupleEntryIterator openSource(String name) throws IOException {
    throw new UnsupportedOperationException("no data processing in the stand-in");
  }

  @Override
  public TupleEntryIterator openSink() throws IOException {
    throw new UnsupportedOperationException("no data processing in the stand-in");
  }

  @Override
  public TupleEntryIterator openSink(String name) throws IOException {
    throw new UnsupportedOperationException("no data processing in the stand-in");
  }

  @Override
  public TupleEntryIterator openTrap() throws IOException {
    throw new UnsupportedOperationException("no data processing in the stand-in");
  }

  @Override
  public TupleEntryIterator openTrap(String name) throws IOException {
    throw new UnsupportedOperationException("no data processing in the stand-in");
  }

  @Override
  public void deleteSinks() throws IOException {
  }

  @Override
  public void deleteSinksIfNotUpdate() throws IOException {
  }

  @Override
  public void deleteSinksIfReplace() throws IOException {
  }

  @Override
  public void deleteTrapsIfNotUpdate() throws IOException {
  }

  @Override
  public void deleteTrapsIfReplace() throws IOException {
  }

  @Override
  public void deleteCheckpointsIfNotUpdate() throws IOException {
  }

  @Override
  public void deleteCheckpointsIfReplace() throws IOException {
  }

  @Override
  public boolean resourceExists(Tap tap) throws IOException {
    // Always false here; Cascading asks the tap whether its resource exists.
    return false;
  }

  @Override
  public TupleEntryIterator openTapForRead(Tap tap) throws IOException {
    throw new UnsupportedOperationException("no data processing in the stand-in");
  }

  @Override
  public TupleEntryCollector openTapForWrite(Tap tap) throws IOException {
    throw new UnsupportedOperationException("no data processing in the stand-in");
  }
}
