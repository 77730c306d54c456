/*
 * Defines the field names used for process scopes, grouped as common, info and stats, plus
 * readable descriptions for many of them. Field arrays are built from schema constants, and for
 * stats they are concatenated with the name lists from DocumentConstants through flatten. The
 * static block fills the description maps. The term sets at the end turn the arrays into
 * unmodifiable lookup sets. Everything is static and is set up during class initialization in
 * declaration order, so later constants may rely on earlier ones but not the reverse.
 */
package driven.management.meta;

import driven.extension.common.collect.Sets;
import static driven.management.schema.AppSchema.App;
import static driven.management.schema.ChildSchema.ProcessChild;
import static driven.management.schema.FlowSchema.Flow;
import static driven.management.schema.PipeSchema.Pipe;
import static driven.management.schema.ProcessSchema.Process;
import static driven.management.schema.SliceSchema.Slice;
import static driven.management.schema.StepSchema.Step;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static driven.common.util.StringUtil.join;
import static driven.management.meta.DocumentConstants.DIAGNOSTIC_STATS_NAMES;
import static driven.management.meta.DocumentConstants.DURATIONS;
import static driven.management.meta.DocumentConstants.FAILURE_NAMES;
import static driven.management.meta.DocumentConstants.HADOOP_DIAGNOSTIC_STATS_NAMES;
import static driven.management.meta.DocumentConstants.TIME_NAMES;
import static java.util.Collections.unmodifiableSet;

/**
 * Subclasses Terms, whose package-private flatten and newHashSetOver helpers build the arrays and
 * sets below; every member here is static.
 */
public class ScopeTerms extends Terms
  {
  public static final String[] DEFAULT_RESULT_FIELDS = new String[]{Process.type, Process.id, Process.name, Process.status, Process.duration};

  public static final String[] ID_ONLY_FIELDS = new String[]{Process.id};

  /**
   * COMMON_TERMS below is built from this array, so adding a field here also makes it a common and
   * known term.
   */
  public static final String[] COMMON_FIELDS = new String[]{Process.id, Process.name, Process.type, Slice.kind};

  /**
   * LinkedHashMap keeps insertion order, so iterating this map or the other description maps
   * yields entries in the order the static block puts them.
   */
  public static final Map<String, String> COMMON_SCOPE_DESC = new LinkedHashMap<String, String>();

  public static final String[] INFO_FIELDS = new String[]{
    Pipe.parentID,
    ProcessChild.parentsType.idFull,
    ProcessChild.parentsType.typeFull,
    App.owner,
    App.tags,
    Slice.parentProcessID,
    App.version,
    Step.processID,
    Step.statusURL,
    Flow.graph,
    Flow.sources,
    Flow.sinks
  };

  /**
   * flatten concatenates in argument order and keeps duplicates, so status and duration come
   * first, then the time names, durations, diagnostic names and failure names; duplicates only
   * collapse later in STATS_TERMS.
   */
  public static final String[] STATS_FIELDS = flatten(
    new String[]{Process.status, Process.duration},
    TIME_NAMES,
    DURATIONS,
    DIAGNOSTIC_STATS_NAMES,
    FAILURE_NAMES
  );

  /**
   * Listed apart from STATS_FIELDS but merged with them into STATS_TERMS; the leading array is
   * followed by HADOOP_DIAGNOSTIC_STATS_NAMES.
   */
  public static final String[] HADOOP_STATS_FIELDS = flatten(
    new String[]{
      Slice.taskID,
      Slice.jobID,
      Slice.attemptsType.trackerURL,
      Process.counters,
      Slice.trace,
      Slice.attempts,
      Slice.state
    },
    HADOOP_DIAGNOSTIC_STATS_NAMES
  );

  public static final Map<String, String> INFO_DESC = new LinkedHashMap<String, String>();

  public static final Map<String, String> STATS_DESC = new LinkedHashMap<String, String>();

  /**
   * Must stay after the three map declarations above, which it fills; placed before them, the puts
   * would be illegal forward references and would not compile.
   */
  static
    {
    COMMON_SCOPE_DESC.put(Process.id, "the unique driven id");
    COMMON_SCOPE_DESC.put(Process.name, "the name (user-defined application name. defaults to name of job JAR if none provided - see Cascading API class AppProps.setApplicationName)");
    // The type description is built at class load from ProcessType.values() joined with ',', so it
    // follows the enum's constants without manual edits.
    COMMON_SCOPE_DESC.put(Process.type, "the object type. one of: " + join(ProcessType.values(), ','));
    COMMON_SCOPE_DESC.put(Slice.kind, "the platform slice kind: MAPPER,REDUCER (Hadoop only. set only on slice type)");

    //INFO
    INFO_DESC.put(App.owner, "the owner (usually the system account name that executes the cascading job)");
    INFO_DESC.put(App.tags, "user-defined object tags (for application tags see Cascading API class AppProps.addTags)");
    INFO_DESC.put(Slice.parentProcessID, "the parent process id (set to job id on Hadoop. defined on slice type only)");
    INFO_DESC.put(Step.processID, "the process id (on Hadoop, set to task ID on slice type, job ID on step type. undefined elsewhere)");
    INFO_DESC.put(Step.statusURL, "the task status URL (Hadoop only - the jobtracker URL of the step job. set only on step type)");

    //STATS
    STATS_DESC.put(Process.status, "the status of the current process. one of: " + join(ProcessStatus.values(), ','));
    STATS_DESC.put(Process.duration, "the duration of the current process, by default finishedTime-startTime");

    STATS_DESC.put(Process.pendingTime, "when the process object was created");
    STATS_DESC.put(Process.startTime, "when the process object was started");
    STATS_DESC.put(Process.submitTime, "when the process object was submitted for execution");
    STATS_DESC.put(Process.runTime, "when the process object began execution");
    STATS_DESC.put(Process.finishedTime, "when the process object completed execution via success, failure or stopped");
    STATS_DESC.put(Process.statusTime, "when the current status started");

    // Every name in DURATIONS gets the same text; a later put with an equal key would replace the
    // text but keep the key's original position in the map.
    for(String timeName : DURATIONS)
      STATS_DESC.put(timeName, "status duration between each state");

    STATS_DESC.put(Process.tuplesRead, "number of tuples read");
    STATS_DESC.put(Process.tuplesWritten, "number of tuples written");
    STATS_DESC.put(Process.tuplesTrapped, "number of tuples trapped");
    STATS_DESC.put(Process.tuplesSpilled, "number of tuples spilled - currently from CoGroup only");

    STATS_DESC.put(Step.stepTuplesRead, "number of tuples read as input to step (Hadoop only)");
    STATS_DESC.put(Step.stepTuplesWritten, "number of tuples written as output of step (Hadoop only)");

    STATS_DESC.put(Process.taskRetryCount, "number of execution retries due to task failure. (Hadoop only)");

    STATS_DESC.put(Process.bytesRead, "total data read in bytes. (in Hadoop this is HDFS bytes read + external bytes read)");
    STATS_DESC.put(Process.bytesWritten, "total data written in bytes. (in Hadoop this is HDFS bytes written + external bytes written)");

    STATS_DESC.put(Step.maxMemoryUsage, "estimate of max physical memory used during execution. (Hadoop only - derived from org.apache.hadoop.mapred.Task$Counter.COMMITTED_HEAP_BYTES)");
    STATS_DESC.put(Step.maxExecTaskCount, "maximum number of concurrent executing tasks. (Hadoop only - currently only available at step level)");
    STATS_DESC.put(Step.execTaskCountAverage, "average number of concurrent executing tasks. (Hadoop only - currently only available at step level)");

    // failure
    STATS_DESC.put(Slice.failedBranchName, "name of the pipe branch that failed");
    STATS_DESC.put(Slice.failedPipeLocation, "line of code the failed Pipe was instantiated from");
    STATS_DESC.put(App.failedCause, "exception and message causing the failure");
    STATS_DESC.put(Slice.failedMethodLocation, "line of code the cause was thrown");
    }

  /**
   * Wrapped unmodifiable so callers cannot add terms through these sets; duplicates from the
   * source arrays collapse here.
   */
  public static final Set<String> COMMON_TERMS = unmodifiableSet(Sets.newHashSet(COMMON_FIELDS));
  public static final Set<String> INFO_TERMS = unmodifiableSet(Sets.newHashSet(INFO_FIELDS));
  /**
   * Union of the general and Hadoop stats arrays, so a field in either counts as a stats term.
   */
  public static final Set<String> STATS_TERMS = unmodifiableSet(newHashSetOver(Sets.newHashSet(STATS_FIELDS), Sets.newHashSet(HADOOP_STATS_FIELDS)));
  /**
   * Must follow the three sets it unions, since static fields initialize top to bottom; any field
   * from the common, info or stats arrays is a known term.
   */
  public static final Set<String> KNOWN_TERMS = unmodifiableSet(newHashSetOver(COMMON_TERMS, INFO_TERMS, STATS_TERMS));
  }
