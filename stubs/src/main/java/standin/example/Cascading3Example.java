/*
 * Example application for the Cascading stand-in: a Cascading 3 word count, planned as one flow
 * with one step of two nodes, a mapper node (read and tokenize) with two slices and a reducer node
 * (group and count) with one, each slice keeping counters of what it reads and writes. It does
 * the host's part only: the flow's lifecycle and the stats of its step, nodes and slices, recorded
 * to the document service the properties (or a cascading-service.properties) name.
 *
 *   java -cp <stubs jar>:<agent jar> standin.example.Cascading3Example [input file] [output file]
 */
package standin.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import cascading.flow.BaseFlow;
import cascading.flow.Flow;
import cascading.flow.FlowElement;
import cascading.flow.FlowProcess;
import cascading.flow.SliceCounters;
import cascading.flow.planner.BaseFlowNode;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.FlowStepJob;
import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.ElementDirectedGraph;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.Extent;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.management.state.ClientState;
import cascading.pipe.Each;
import cascading.pipe.Every;
import cascading.pipe.Pipe;
import cascading.pipe.Splice;
import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.stats.ProvidesCounters;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.tap.local.FileTap;
import cascading.tuple.Fields;
import cascading.util.Version;

/**
 * Builds the word count from custom step, node and slice classes. createFlow chains each node's
 * elements into that node's own graph and also into the shared WordCountGraph, which skips edges
 * it already holds; the group element ends the mapper chain and starts the reducer chain, so it
 * links the two. When the flow attaches the step, setFlow creates the step stats and one node
 * stats per node. run then takes the first node stats as the mapper and the second as the reducer.
 * Mapper slice 0 reads the even-numbered lines and slice 1 the odd ones, and the reducer slice
 * writes the sorted word counts as tab-separated lines.
 */
public class Cascading3Example {

  /** One task of a node, with one attempt once it ends. */
  public static class SliceStats extends FlowSliceStats<HadoopSliceStats.Kind> implements ProvidesCounters {

    private final String id;
    private final String stepID;
    private final HadoopSliceStats.Kind kind;
    private CascadingStats.Status status = CascadingStats.Status.PENDING;
    private long startTime;
    private long finishTime;
    private final Map<String, Map<String, Long>> counters = new LinkedHashMap<>();
    private final Map<Integer, FlowSliceAttempt> attempts = new LinkedHashMap<>();

    SliceStats(String id, String stepID, HadoopSliceStats.Kind kind) {
      this.id = id;
      this.stepID = stepID;
      this.kind = kind;
    }

    void start() {
      startTime = System.currentTimeMillis();
      status = CascadingStats.Status.RUNNING;
    }

    void finish() {
      finishTime = System.currentTimeMillis();
      status = CascadingStats.Status.SUCCESSFUL;
      attempts.put(0, new FlowSliceAttempt() {
        @Override
        public int getEventId() {
          return 0;
        }

        @Override
        public long getProcessDuration() {
          return finishTime - startTime;
        }

        @Override
        public String getProcessStatus() {
          return "SUCCEEDED";
        }

        @Override
        public CascadingStats.Status getStatus() {
          return CascadingStats.Status.SUCCESSFUL;
        }

        @Override
        public String getStatusURL() {
          return "localhost:50060";
        }
      });
    }

    void increment(Enum counter, long amount) {
      counters.computeIfAbsent(counter.getDeclaringClass().getName(), group -> new LinkedHashMap<>()).merge(counter.name(), amount, Long::sum);
    }

    @Override
    public String getID() {
      return id;
    }

    @Override
    public HadoopSliceStats.Kind getKind() {
      return kind;
    }

    @Override
    public CascadingStats.Status getStatus() {
      return status;
    }

    @Override
    public String getProcessStepID() {
      return stepID;
    }

    @Override
    public String getProcessSliceID() {
      return id;
    }

    @Override
    public String getProcessStatus() {
      return status.name();
    }

    @Override
    public float getProcessProgress() {
      return finishTime == 0 ? 0 : 1;
    }

    @Override
    public long getProcessStartTime() {
      return startTime;
    }

    @Override
    public long getProcessFinishTime() {
      return finishTime;
    }

    @Override
    public String[] getDiagnostics() {
      return new String[0];
    }

    @Override
    public Map<Integer, FlowSliceAttempt> getAttempts() {
      return attempts;
    }

    @Override
    public java.util.Collection<String> getCounterGroups() {
      return counters.keySet();
    }

    @Override
    public java.util.Collection<String> getCountersFor(String group) {
      return counters.getOrDefault(group, Collections.<String, Long>emptyMap()).keySet();
    }

    @Override
    public long getCounterValue(String group, String counter) {
      return counters.getOrDefault(group, Collections.<String, Long>emptyMap()).getOrDefault(counter, 0L);
    }

    @Override
    public long getLastSuccessfulCounterFetchTime() {
      return finishTime;
    }
  }

  static class Step extends BaseFlowStep<Properties> {

    private final Path input;
    private final Path output;

    Step(ElementGraph elementGraph, FlowNodeGraph nodeGraph, Path input, Path output) {
      super("(1/1) " + output.getFileName(), 1, elementGraph, nodeGraph, null);
      this.input = input;
      this.output = output;
    }

    @Override
    public void setFlow(Flow<Properties> flow) {
      super.setFlow(flow);
      ClientState clientState = ((BaseFlow) flow).getClientState();
      flowStepStats = new FlowStepStats(this, clientState);
      flowStepStats.setProcessStepID("job_local_0002");

      for (Object node : getFlowNodeGraph().vertexSet()) {
        flowStepStats.addNodeStats(((Node) node).createStats(clientState));
      }
    }

    /** The mapper node's slices split the lines into words, the reducer node's slice counts them. */
    @Override
    public void run() {
      try {
        List<String> lines = Files.readAllLines(input, StandardCharsets.UTF_8);
        List<String> words = new ArrayList<>();
        List<FlowNodeStats> nodes = flowStepStats.getFlowNodeStats();

        FlowNodeStats mapper = nodes.get(0);
        mapper.markStartedThenRunning();
        for (int slice = 0; slice < 2; slice++) {
          SliceStats sliceStats = new SliceStats("attempt_local_0002_m_00000" + slice, "job_local_0002", HadoopSliceStats.Kind.MAPPER);
          mapper.addSliceStats(sliceStats);
          sliceStats.start();
          for (int i = slice; i < lines.size(); i += 2) {
            sliceStats.increment(SliceCounters.Tuples_Read, 1);
            for (String word : lines.get(i).trim().split("\\s+")) {
              if (!word.isEmpty()) {
                words.add(word);
                sliceStats.increment(SliceCounters.Tuples_Written, 1);
              }
            }
          }
          sliceStats.finish();
        }
        mapper.markSuccessful();

        FlowNodeStats reducer = nodes.get(1);
        reducer.markStartedThenRunning();
        SliceStats sliceStats = new SliceStats("attempt_local_0002_r_000000", "job_local_0002", HadoopSliceStats.Kind.REDUCER);
        reducer.addSliceStats(sliceStats);
        sliceStats.start();
        Map<String, Integer> counts = new TreeMap<>();
        for (String word : words) {
          sliceStats.increment(SliceCounters.Tuples_Read, 1);
          counts.merge(word, 1, Integer::sum);
        }
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
          result.add(entry.getKey() + "\t" + entry.getValue());
          sliceStats.increment(SliceCounters.Tuples_Written, 1);
        }
        Files.write(output, result, StandardCharsets.UTF_8);
        sliceStats.finish();
        reducer.markSuccessful();
      } catch (IOException exception) {
        throw new RuntimeException(exception);
      }
    }

    @Override
    public Properties createInitializedConfig(FlowProcess<Properties> flowProcess, Properties parentConfig) {
      return parentConfig;
    }

    @Override
    public void clean(Properties config) {
    }

    @Override
    protected FlowStepJob createFlowStepJob(ClientState clientState, FlowProcess<Properties> flowProcess, Properties initializedStepConfig) {
      return new FlowStepJob(flowStepStats);
    }
  }

  static class Node extends BaseFlowNode {

    Node(String name, int ordinal, ElementDirectedGraph elementGraph) {
      super(name, ordinal, elementGraph, null);
    }

    FlowNodeStats createStats(ClientState clientState) {
      flowNodeStats = new FlowNodeStats(this, clientState);
      flowNodeStats.setKind(getOrdinal() == 0 ? "MAPPER" : "REDUCER");
      return flowNodeStats;
    }
  }

  static class WordCountFlow extends BaseFlow<Properties> {

    WordCountFlow(Map<Object, Object> properties, FlowElementGraph elementGraph, FlowStepGraph stepGraph) {
      super(new PlatformInfo("local", "stand-in", Version.getRelease()), properties, new Properties(), "wordcount", null);
      this.flowElementGraph = elementGraph;
      this.flowStepGraph = stepGraph;
      setSources(elementGraph.getSourceMap());
      setSinks(elementGraph.getSinkMap());
      initSteps();
      createPrepareFlowStats();
    }
  }

  public static void main(String[] args) throws IOException {
    Cascading2Example.run(args, Cascading3Example::createFlow);
  }

  private static ElementDirectedGraph chain(WordCountGraph graph, FlowElement... elements) {
    graph.add(elements);
    ElementDirectedGraph nodeGraph = new ElementDirectedGraph();
    for (FlowElement element : elements) {
      nodeGraph.addVertex(element);
    }
    for (int i = 1; i < elements.length; i++) {
      nodeGraph.addEdge(elements[i - 1], elements[i], new Scope("wordcount", new Fields("word")));
    }
    return nodeGraph;
  }

  /** The flow's element graph, built up as each node's elements are chained. */
  static class WordCountGraph extends FlowElementGraph {

    void add(FlowElement... elements) {
      for (FlowElement element : elements) {
        addVertex(element);
      }
      for (int i = 1; i < elements.length; i++) {
        if (!graph.containsEdge(elements[i - 1], elements[i])) {
          addEdge(elements[i - 1], elements[i], new Scope("wordcount", new Fields("word")));
        }
      }
    }
  }

  /** head -> input -> lines -> tokenize | group -> count -> output -> tail; a mapper and a reducer node. */
  public static BaseFlow<Properties> createFlow(Map<Object, Object> properties, Path input, Path output) {
    FileTap source = new FileTap(new Cascading2Example.TextScheme(new Fields("line")), input.toString());
    FileTap sink = new FileTap(new Cascading2Example.TextScheme(new Fields("word", "count")), output.toString());

    Pipe lines = new Pipe("lines");
    Each tokenize = new Each(lines, new Fields("line"), new Cascading2Example.Operation(new Fields("word")), Fields.ALL);
    Splice group = new Splice("wordcount", new Pipe[]{tokenize}, new Fields("word"));
    Every count = new Every(group, Fields.ALL, new Cascading2Example.Operation(new Fields("count")), Fields.ALL);

    WordCountGraph elementGraph = new WordCountGraph();
    elementGraph.getSourceMap().put("lines", source);
    elementGraph.getSinkMap().put("wordcount", sink);

    FlowNodeGraph nodeGraph = new FlowNodeGraph();
    Node mapper = new Node("(1/2)", 0, chain(elementGraph, Extent.head, source, lines, tokenize, group));
    Node reducer = new Node("(2/2)", 1, chain(elementGraph, group, count, sink, Extent.tail));
    nodeGraph.addVertex(mapper);
    nodeGraph.addVertex(reducer);
    nodeGraph.addEdge(mapper, reducer);

    FlowStepGraph stepGraph = new FlowStepGraph();
    stepGraph.addVertex(new Step(elementGraph, nodeGraph, input, output));

    return new WordCountFlow(properties, elementGraph, stepGraph);
  }
}
