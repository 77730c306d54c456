/*
 * Example application for the Cascading stand-in: a Cascading 2 word count, planned as one
 * Hadoop-style step whose mapper and reducer slices count what they read. It does the host's part
 * only: the flow's lifecycle and its stats, recorded to whatever management services the
 * properties (or a cascading-service.properties on the classpath) name.
 *
 *   java -cp <stubs jar>:<agent jar> standin.example.Cascading2Example [input file] [output file]
 */
package standin.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import cascading.flow.Flow;
import cascading.flow.FlowElement;
import cascading.flow.SliceCounters;
import cascading.flow.StepCounters;
import cascading.flow.hadoop.HadoopFlow;
import cascading.flow.hadoop.HadoopFlowStep;
import cascading.flow.hadoop.util.HadoopUtil;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.FlowStepGraph;
import cascading.flow.planner.Scope;
import cascading.operation.BaseOperation;
import cascading.pipe.Each;
import cascading.pipe.Every;
import cascading.pipe.Pipe;
import cascading.pipe.Splice;
import cascading.scheme.Scheme;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;
import cascading.tap.hadoop.Hfs;
import cascading.tuple.Fields;

public class Cascading2Example {

  public static final String JOB_ID = "job_local_0001";

  /** A scheme of lines of text, for both examples' taps. */
  static class TextScheme extends Scheme {

    /**
     * Declares fields only and reads or writes nothing, unlike Cascading's TextLine scheme;
     * countWords does all the file work.
     */
    TextScheme(Fields fields) {
      super(fields, fields);
    }
  }

  /** An operation that only declares the fields it makes, for both examples' pipes. */
  static class Operation extends BaseOperation {

    /**
     * Does no work, unlike a Cascading Function or Aggregator; the tokenizing and counting happen
     * in countWords.
     */
    Operation(Fields fieldDeclaration) {
      super(fieldDeclaration);
    }
  }

  /** Makes a word count flow over the input and output files. */
  interface WordCount {

    Flow createFlow(Map<Object, Object> properties, Path input, Path output);
  }

  public static void main(String[] args) throws IOException {
    run(args, Cascading2Example::createFlow);
  }

  /**
   * Runs a word count as an app named wordcount, with the JVM's system properties as its own: the
   * arguments name the input (made when missing) and output files.
   */
  static void run(String[] args, WordCount wordCount) throws IOException {
    Path input = Paths.get(args.length > 0 ? args[0] : "wordcount-input.txt");
    Path output = Paths.get(args.length > 1 ? args[1] : "wordcount-output.txt");

    if (!Files.exists(input)) {
      Files.write(input, "the quick brown fox\njumps over the lazy dog\nthe end\n".getBytes(StandardCharsets.UTF_8));
    }

    Properties properties = new Properties();
    properties.putAll(System.getProperties());
    properties.setProperty("cascading.app.name", "wordcount");

    wordCount.createFlow(properties, input, output).complete();
  }

  /** head -> input -> lines -> tokenize -> group -> count -> output -> tail, in one step. */
  public static HadoopFlow createFlow(Map<Object, Object> properties, Path input, Path output) {
    Hfs source = new Hfs(new TextScheme(new Fields("line")), input.toUri().toString());
    Hfs sink = new Hfs(new TextScheme(new Fields("word", "count")), output.toUri().toString());

    Pipe lines = new Pipe("lines");
    Each tokenize = new Each(lines, new Fields("line"), new Operation(new Fields("word")), Fields.ALL);
    Splice group = new Splice("wordcount", new Pipe[]{tokenize}, new Fields("word"));
    Every count = new Every(group, Fields.ALL, new Operation(new Fields("count")), Fields.ALL);

    ElementGraph pipeGraph = new ElementGraph();
    FlowElement[] chain = {ElementGraph.head, source, lines, tokenize, group, count, sink, ElementGraph.tail};
    for (FlowElement element : chain) {
      pipeGraph.addVertex(element);
    }
    for (int i = 1; i < chain.length; i++) {
      pipeGraph.addEdge(chain[i - 1], chain[i], new Scope("wordcount", new Fields("word")));
    }

    HadoopFlowStep step = new HadoopFlowStep("(1/1) " + output, 1, pipeGraph, JOB_ID);
    FlowStepGraph stepGraph = new FlowStepGraph();
    stepGraph.addVertex(step);

    HadoopFlow flow = new HadoopFlow(HadoopUtil.createPlatformInfo(HadoopFlow.class, "stand-in", "2"), properties, "wordcount", pipeGraph, stepGraph);
    // Cascading's own Hadoop steps submit a MapReduce job and have no setWork; here the step is
    // handed countWords as its work.
    step.setWork(() -> countWords(step.getFlowStepStats(), input, output));

    return flow;
  }

  /** Two mappers split the lines, one reducer counts the words; each slice keeps its counters. */
  static void countWords(HadoopStepStats stepStats, Path input, Path output) {
    try {
      List<String> lines = Files.readAllLines(input, StandardCharsets.UTF_8);
      List<String> words = new ArrayList<>();

      for (int mapper = 0; mapper < 2; mapper++) {
        HadoopSliceStats slice = new HadoopSliceStats(JOB_ID + "_m_00000" + mapper, JOB_ID, "task_local_0001_m_00000" + mapper, HadoopSliceStats.Kind.MAPPER);
        stepStats.addTaskStats(slice);
        slice.start();
        for (int i = mapper; i < lines.size(); i += 2) {
          slice.incrementCounter(SliceCounters.Tuples_Read, 1);
          slice.incrementCounter(StepCounters.Tuples_Read, 1);
          for (String word : lines.get(i).trim().split("\\s+")) {
            if (!word.isEmpty()) {
              words.add(word);
              slice.incrementCounter(SliceCounters.Tuples_Written, 1);
            }
          }
        }
        slice.finish("SUCCEEDED", "localhost:50060");
      }

      HadoopSliceStats reducer = new HadoopSliceStats(JOB_ID + "_r_000000", JOB_ID, "task_local_0001_r_000000", HadoopSliceStats.Kind.REDUCER);
      stepStats.addTaskStats(reducer);
      reducer.start();
      Map<String, Integer> counts = new TreeMap<>();
      for (String word : words) {
        reducer.incrementCounter(SliceCounters.Tuples_Read, 1);
        counts.merge(word, 1, Integer::sum);
      }
      List<String> result = new ArrayList<>();
      for (Map.Entry<String, Integer> entry : counts.entrySet()) {
        result.add(entry.getKey() + "\t" + entry.getValue());
        reducer.incrementCounter(SliceCounters.Tuples_Written, 1);
        reducer.incrementCounter(StepCounters.Tuples_Written, 1);
      }
      Files.write(output, result, StandardCharsets.UTF_8);
      reducer.finish("SUCCEEDED", "localhost:50060");
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }
}
