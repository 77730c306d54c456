/*
 * Models a flow as a passive record whose lifecycle is reported from outside rather than run.
 * Callers report each state change through the mark methods; these record it in a ModelFlowStats
 * and, for most changes, notify the flow's listeners. The is and status queries read back from
 * that same stats object. Execution, tap I/O and sink, trap and checkpoint deletion throw
 * UnsupportedOperationException, and the remaining lifecycle hooks do nothing. One family of
 * constructors takes explicit source and sink taps and starts with no steps. The other takes an
 * element graph and a step graph, and derives sources, sinks, steps and step and node stats from
 * them. Configuration is one Properties whose defaults chain to the parent config passed in.
 */
package driven.model;

import cascading.flow.BaseFlow;
import cascading.flow.FlowNode;
import cascading.flow.FlowProcess;
import cascading.flow.FlowSkipStrategy;
import cascading.flow.FlowStep;
import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.management.UnitOfWorkSpawnStrategy;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.Visibility;
import cascading.management.state.ClientState;
import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;
import cascading.tap.Tap;
import cascading.tuple.TupleEntryCollector;
import cascading.tuple.TupleEntryIterator;
import cascading.util.Version;

import driven.common.util.StringUtil;
import driven.common.util.property.DrivenPropUtil;
import driven.model.stats.CounterStrategy;
import driven.model.stats.CounterStrategyFactory;
import driven.model.stats.ModelFlowStats;
import driven.model.stats.SliceStatsStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Flow state for the model API. Execution related operations are not supported.
 */
public class ModelFlow extends BaseFlow<Properties> implements ModelState {

    /**
     * Used by the constructors that take no PlatformInfo; its version is the running Cascading
     * release reported by Version.getRelease().
     */
    public static final PlatformInfo PLATFORM_INFO = new PlatformInfo( "model", "Example Vendor Ltd", Version.getRelease() );

    /**
     * Built by initConfig with the flow properties as its own entries and the parent config as its
     * defaults; getConfig hands out this live object, not a copy.
     */
    protected Properties defaultConfig;

    /**
     * Null when a constructor without a processID is used, since those chain with null.
     */
    protected String processID;
    /**
     * A LinkedHashSet, so each tag is kept once, in the order first added, and getTags joins them
     * in that order.
     */
    protected Set<String> tags = new LinkedHashSet<String>();

    /**
     * Created once per flow by the factory passed to the constructor, with this flow as argument,
     * and handed on to the flow's ModelFlowStats.
     */
    protected CounterStrategy counterStrategy;

    /**
     * The tap-collection constructors turn each collection into a map through makeTapMap, then
     * fall through to the map form; PLATFORM_INFO stands in for a missing PlatformInfo, and null
     * for a missing processID or tag set.
     */
    public ModelFlow(String name, Map<Object, Object> properties, Properties defaultConfig, Collection<Tap> sources, Collection<Tap> sinks, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        this(ModelFlow.PLATFORM_INFO, name, properties, defaultConfig, sources, sinks, flowDescriptor, counterStrategyFactory);
    }

    public ModelFlow(PlatformInfo platformInfo, String name, Map<Object, Object> properties, Properties defaultConfig, Collection<Tap> sources, Collection<Tap> sinks, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        this(platformInfo, null, name, properties, defaultConfig, sources, sinks, flowDescriptor, counterStrategyFactory);
    }

    /**
     * makeTapMap keys each tap by getIdentifier(), so two taps with the same identifier leave only
     * the later one.
     */
    public ModelFlow(PlatformInfo platformInfo, String processID, String name, Map<Object, Object> properties, Properties defaultConfig, Collection<Tap> sources, Collection<Tap> sinks, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        this(platformInfo, processID, name, properties, defaultConfig, makeTapMap( sources ), makeTapMap( sinks ), flowDescriptor, counterStrategyFactory);
    }

    public ModelFlow(String name, Map<Object, Object> properties, Properties defaultConfig, Map<String, Tap> sources, Map<String, Tap> sinks, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        this(ModelFlow.PLATFORM_INFO, name, properties, defaultConfig, sources, sinks, flowDescriptor, counterStrategyFactory);
    }

    public ModelFlow(PlatformInfo platformInfo, String name, Map<Object, Object> properties, Properties defaultConfig, Map<String, Tap> sources, Map<String, Tap> sinks, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        this(platformInfo, null, name, properties, defaultConfig, sources, sinks, flowDescriptor, counterStrategyFactory);
    }

    public ModelFlow(PlatformInfo platformInfo, String processID, String name, Map<Object, Object> properties, Properties defaultConfig, Map<String, Tap> sources, Map<String, Tap> sinks, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        this(platformInfo, processID, name, properties, defaultConfig, sources, sinks, null, flowDescriptor, counterStrategyFactory);
    }

    /**
     * The steps list starts empty here and is filled only through addFlowStep, because no step
     * graph is available to derive steps from.
     */
    public ModelFlow(PlatformInfo platformInfo, String processID, String name, Map<Object, Object> properties, Properties defaultConfig, Map<String, Tap> sources, Map<String, Tap> sinks, Set<String> tags, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        super( platformInfo, properties, defaultConfig, name, flowDescriptor);
        this.processID = processID;

        this.steps = new ArrayList<>();

        addTags(tags);
        setSources(sources);
        setSinks(sinks);

        // The strategy is created before initializeStats so that createFlowStats has it when it
        // builds the ModelFlowStats.
        this.counterStrategy = counterStrategyFactory.createCounterStrategy(this);

        // The strategy is also set on the stats explicitly after they are built.
        initializeStats();
        ((ModelFlowStats) getFlowStats()).setCounterStrategy( counterStrategy );
    }

    /**
     * Graph-based constructors chain the same way as the tap forms, ending in the constructor that
     * also takes tags.
     */
    public ModelFlow(String name, Map<Object, Object> properties, Properties defaultConfig, FlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        this(ModelFlow.PLATFORM_INFO, name, properties, defaultConfig, flowElementGraph, flowStepGraph, flowDescriptor, counterStrategyFactory);
    }

    public ModelFlow(PlatformInfo platformInfo, String name, Map<Object, Object> properties, Properties defaultConfig, FlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        this(platformInfo, null, name, properties, defaultConfig, flowElementGraph, flowStepGraph, flowDescriptor, counterStrategyFactory);
    }

    public ModelFlow(PlatformInfo platformInfo, String processID, String name, Map<Object, Object> properties, Properties defaultConfig, FlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        this(platformInfo, processID, name, properties, defaultConfig, flowElementGraph, flowStepGraph, null, flowDescriptor, counterStrategyFactory);
    }

    /**
     * The order of steps matters here: the strategy and config come first, then sources and sinks,
     * then the graph fields, and only then steps and stats, because initializeChildStats walks
     * flowStepGraph.
     */
    public ModelFlow(PlatformInfo platformInfo, String processID, String name, Map<Object, Object> properties, Properties defaultConfig, FlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph, Set<String> tags, Map<String, String> flowDescriptor, CounterStrategyFactory counterStrategyFactory) {
        super( platformInfo, name );
        this.processID = processID;

        // Created before initializeStats, so createFlowStats passes a non-null strategy whenever
        // the factory returns one.
        this.counterStrategy = counterStrategyFactory.createCounterStrategy(this);
        addTags(tags);

        // The descriptor is copied into a new insertion-ordered map, so later changes to the
        // caller's map don't reach the flow; a null descriptor leaves the field as the superclass
        // set it.
        if( flowDescriptor != null )
            this.flowDescriptor = new LinkedHashMap<String, String>( flowDescriptor );

        addSessionProperties( properties );
        initConfig( properties, defaultConfig );
        // flowStepGraph must not be null whenever flowElementGraph is null or has an empty source
        // or sink map, because the fallback calls it directly.
        setSourcesAndSinks( flowElementGraph, flowStepGraph );

        this.flowElementGraph = flowElementGraph;
        this.flowStepGraph = flowStepGraph;

        initSteps();

        initializeStats();
        // Only this constructor family initializes step and node stats; the tap-based constructors
        // never call it.
        initializeChildStats();
    }

    @Override
    public ProcessType getProcessType() {
        return ProcessType.FLOW;
    }

    @Override
    public ProcessStatus getProcessStatus() {
        // Derived from the status recorded in the flow stats, not from any running process.
        return ProcessStatus.from( getStatus() );
    }

    @Override
    public ModelState getParentState() {
        // A flow is the top of the model hierarchy here, so it has no parent state.
        return null;
    }

    private void addTags(Set<String> tags) {
        // A null set adds nothing, leaving tags empty.
        if( tags != null )
            this.tags.addAll( tags );
    }

    @Override
    public String getTags() {
        // Null, not an empty string, when there are no tags; tags added as "a" then "b" come back
        // as "a,b".
        if( tags == null || tags.isEmpty() )
            return null;

        return StringUtil.join(tags, ",");
    }

    @Override
    public CounterStrategy getCounterStrategy() {
        return counterStrategy;
    }

    @Override
    public SliceStatsStrategy getSliceStatsStrategy() {
        // Flows have no slice stats strategy, so this is always null.
        return null;
    }

    private void setSourcesAndSinks(FlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph) {
        // if assembly is not available, use the native graphs
        Map<String, Tap> sourceMap = flowElementGraph == null ? Collections.<String, Tap>emptyMap() : flowElementGraph.getSourceMap();
        // An element graph with no sources falls back to the step graph's source taps, as a null
        // graph does.
        if( sourceMap.isEmpty() )
            sourceMap = flowStepGraph.getSourceTapsMap();

        setSources( sourceMap );

        // if assembly is not available, use the native graphs
        Map<String, Tap> sinkMap = flowElementGraph == null ? Collections.<String, Tap>emptyMap() : flowElementGraph.getSinkMap();
        if( sinkMap.isEmpty() )
            sinkMap = flowStepGraph.getSinkTapsMap();

        setSinks( sinkMap );
    }

    /**
     * Appends in call order; this is the only way steps get into a flow built from taps.
     */
    public void addFlowStep( ModelFlowStep step )
    {
        this.steps.add( step );
    }

    /**
     * A HashMap, so the map's iteration order need not match the collection's order.
     */
    private static Map<String, Tap> makeTapMap( Collection<Tap> taps )
    {
        Map<String, Tap> tapMap = new HashMap<String, Tap>();
        for( Tap tap : taps )
            tapMap.put( tap.getIdentifier(), tap );
        return tapMap;
    }

    @Override
    public Collection<ModelState> getChildren()
    {
        // Each step is cast to ModelState; a step of another type makes this throw
        // ClassCastException.
        ArrayList<ModelState> result = new ArrayList<ModelState>();

        for( FlowStep<Properties> step : getFlowSteps() )
            result.add( (ModelState) step );

        return result;
    }

    @Override
    public Map<String, ModelState> getChildrenByProcessID()
    {
        // Keeps step order; steps sharing a processID, null included, keep only the last one under
        // that key.
        Map<String, ModelState> map = new LinkedHashMap<String, ModelState>();

        for( FlowStep<Properties> flowStep : getFlowSteps() )
        {
            ModelState modelState = (ModelState) flowStep;
            map.put( modelState.getProcessID(), modelState );
        }

        return map;
    }

    @Override
    public void initializeStats() {

        // Replaces flowStats outright, so calling this again drops whatever status the earlier
        // stats recorded.
        flowStats = createPrepareFlowStats();
    }

    @Override
    @Property( name = "processID", visibility = Visibility.PUBLIC )
    @PropertyDescription( "The native id or name of the current process" )
    public String getProcessID() {
        return processID;
    }

    @Override
    public void markPending() {
        getFlowStats().markPending();
    }

    @Override
    public void markSkipped() {
        getFlowStats().markSkipped();
    }

    @Override
    public void markStarted() {
        // Stats are updated before the starting listeners fire, so listeners already see the
        // started state.
        getFlowStats().markStarted();
        fireOnStarting();
    }

    @Override
    public void markSubmitted() {
        getFlowStats().markSubmitted();
    }

    @Override
    public void markRunning() {
        getFlowStats().markRunning();
    }

    @Override
    public void markStopped() {
        // Unlike the other marks, listeners are told of stopping before the stats record it;
        // cleanup runs in finally even if a listener throws.
        try {
            fireOnStopping();
            getFlowStats().markStopped();
        } finally {
            getFlowStats().cleanup();
        }
    }

    @Override
    public void markFailed() {
        // Delegates with a null throwable, so listeners are told of a failure with no cause.
        markFailed((Throwable) null);
    }

    @Override
    public void markFailed(Throwable throwable) {
        try {
            // Stats record the failure first, then listeners get the throwable; cleanup always
            // runs.
            getFlowStats().markFailed(throwable);
            fireOnThrowable(throwable);
        } finally {
            getFlowStats().cleanup();
        }
    }

    @Override
    public void markFailed(String[] throwableTrace) {
        try {
            // The trace-only form records the failure but fires no listeners.
            getFlowStats().markFailed(throwableTrace);
        } finally {
            getFlowStats().cleanup();
        }
    }

    @Override
    public void markSuccessful() {
        try {
            // The stats are marked successful before the completed listeners fire, and cleanup
            // always follows.
            getFlowStats().markSuccessful();
            fireOnCompleted();
        } finally {
            getFlowStats().cleanup();
        }
    }

    @Override
    public boolean isPending() {
        // Each status query delegates to the flow stats, so it reflects only what the mark calls
        // have recorded.
        return getFlowStats().isPending();
    }

    @Override
    public boolean isSkipped() {
        return getFlowStats().isSkipped();
    }

    @Override
    public boolean isStarted() {
        return getFlowStats().isStarted();
    }

    @Override
    public boolean isSubmitted() {
        return getFlowStats().isSubmitted();
    }

    @Override
    public boolean isRunning() {
        return getFlowStats().isRunning();
    }

    @Override
    public boolean isEngaged() {
        return getFlowStats().isEngaged();
    }

    @Override
    public boolean isSuccessful() {
        return getFlowStats().isSuccessful();
    }

    @Override
    public boolean isFailed() {
        return getFlowStats().isFailed();
    }

    @Override
    public boolean isStopped() {
        return getFlowStats().isStopped();
    }

    @Override
    public boolean isFinished() {
        return getFlowStats().isFinished();
    }

    @Override
    public CascadingStats.Status getStatus() {
        return getFlowStats().getStatus();
    }

    @Override
    public synchronized void start() {
        // A model flow records state; it can't be run, so every execution entry point throws.
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void complete() {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void setSubmitPriority(int submitPriority) {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public boolean isStopJobsOnExit() {
        // There are no jobs to stop, so this is always false.
        return false;
    }

    @Override
    public FlowSkipStrategy setFlowSkipStrategy(FlowSkipStrategy flowSkipStrategy) {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public boolean areSinksStale() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public boolean areSourcesNewer(long sinkModified) throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public long getSinkModified() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    /**
     * cleanup and prepare are deliberate no-ops, so generic lifecycle code that calls them on a
     * model flow doesn't fail.
     */
    @Override
    public void cleanup() {

    }

    @Override
    public void prepare() {

    }

    @Override
    protected int getMaxNumParallelSteps() {
        // Zero, as nothing is executed in parallel.
        return 0;
    }

    @Override
    protected void internalStart() {

    }

    @Override
    protected void internalClean(boolean stop) {

    }

    @Override
    protected void internalShutdown() {

    }

    @Override
    public TupleEntryIterator openSource() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public TupleEntryIterator openSource(String name) throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public TupleEntryIterator openSink() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public TupleEntryIterator openSink(String name) throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public TupleEntryIterator openTrap() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public TupleEntryIterator openTrap(String name) throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void deleteSinks() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void deleteSinksIfNotUpdate() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void deleteSinksIfReplace() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void deleteTrapsIfNotUpdate() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void deleteCheckpointsIfNotUpdate() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void deleteTrapsIfReplace() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void deleteCheckpointsIfReplace() throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public boolean resourceExists(Tap tap) throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public TupleEntryIterator openTapForRead(Tap tap) throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public TupleEntryCollector openTapForWrite(Tap tap) throws IOException {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    public void setSpawnStrategy(UnitOfWorkSpawnStrategy spawnStrategy) {
        throw new UnsupportedOperationException("unsupported by model api");
    }

    @Override
    protected void initConfig(Map<Object, Object> properties, Properties parentConfig) {
        // Lookups fall back to parentConfig: if the parent has a=1 and c=5 and properties has a=2,
        // getProperty("a") gives "2" and getProperty("c") gives "5"; properties must not be null,
        // or putAll throws.
        defaultConfig = new Properties( parentConfig );

        defaultConfig.putAll(properties);
    }

    /**
     * Writes through this hook are ignored, since defaultConfig alone holds the configuration.
     */
    @Override
    protected void setConfigProperty(Properties properties, Object key, Object value) {

    }

    @Override
    protected Properties newConfig(Properties defaultConfig) {
        // Always null here; initConfig builds defaultConfig.
        return null;
    }

    @Override
    public ClientState getClientState() {
        return super.getClientState();
    }

    @Override
    protected FlowStats createFlowStats() {
        // Passes the current strategy, so it is null if this runs before the constructor sets
        // counterStrategy.
        return new ModelFlowStats( this, getClientState(), counterStrategy );
    }

    @Override
    protected void initializeNewJobsMap() {

    }

    @Override
    protected void initializeChildStats()
    {
        // Steps are walked in topological order and, within each step, its nodes in ordered
        // topological order; every step must be a ModelFlowStep and every node a ModelFlowNode, or
        // the casts throw ClassCastException.
        Iterator<FlowStep> stepIterator = flowStepGraph.getTopologicalIterator();

        while( stepIterator.hasNext() )
        {
            ModelFlowStep step = (ModelFlowStep) stepIterator.next();
            step.initializeStats();

            Iterator<FlowNode> flowNodeIterator = step.getFlowNodeGraph().getOrderedTopologicalIterator();

            while ( flowNodeIterator.hasNext() )
            {
                ModelFlowNode node = (ModelFlowNode) flowNodeIterator.next();
                node.initializeStats();
            }
        }
    }

    @Override
    public Properties getConfig() {
        // The live object, so a caller's changes to it show up in later getProperty calls.
        return defaultConfig;
    }

    @Override
    public Properties getConfigCopy() {
        // The new Properties has no entries of its own and uses defaultConfig as its defaults, so
        // later changes to the live config still show through this copy.
        return new Properties( defaultConfig );
    }

    /**
     * The config's entries, defaults included, as entries of a new map, so Map lookups see them.
     */
    @Override
    public Map<Object, Object> getConfigAsProperties() {
        return DrivenPropUtil.translate( getConfig() );
    }

    @Override
    public String getProperty(String key) {
        // Falls back through the defaults chain to the parent config when the key isn't set
        // directly.
        return getConfig().getProperty( key );
    }

    @Override
    public FlowProcess<Properties> getFlowProcess() {
        // There is no live process, so the shared FlowProcess.NULL is returned.
        return FlowProcess.NULL;
    }

    @Override
    public boolean stepsAreLocal()
    {
        // Always false; steps are only recorded here, never run locally.
        return false;
    }
}
