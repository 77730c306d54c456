/*
 * Tracks one Hive query as a model flow with one step per Hive task. The constructor runs the
 * semantic analyzer so the session's operation is set. If the statement type is chosen for
 * capture, it then builds application properties, turns the plan's inputs and outputs into source
 * and sink taps, and creates and starts the flow with a step for each task in execution order.
 * Callers then use startStep, endStep, recordStepStats and failCurrentFlow per task id. finish
 * settles the flow as failed or successful and marks still-pending steps skipped. The static
 * appProps must be set before a capturing observer is built.
 */
package driven.agent.flow.hive;

import cascading.flow.hadoop.util.HadoopUtil;
import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.stats.FlowNodeStats;
import cascading.tap.Tap;

import driven.agent.hadoop.HadoopPropsSetter;
import driven.agent.options.StatementType;
import driven.agent.props.AppPropsBuilder;
import driven.agent.tap.hive.TapUtils;
import driven.agent.util.AgentLogger;
import driven.agent.util.HiveUtil;
import driven.agent.util.StringUtil;
import driven.model.AppProps;
import driven.model.ModelFlow;
import driven.model.ModelFlowStep;
import driven.model.stats.CounterStrategyFactory;
import driven.model.stats.ModelStepStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Context;
import org.apache.hadoop.hive.ql.MapRedStats;
import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.exec.ExplainTask;
import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.exec.mr.MapRedTask;
import org.apache.hadoop.hive.ql.hooks.Entity;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.hooks.WriteEntity;
import org.apache.hadoop.hive.ql.optimizer.physical.StageIDsRearranger;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.SemanticAnalyzerFactory;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.plan.HiveOperation;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.mapred.JobConf;
import org.json.JSONObject;

public class HiveQueryObserver {

  /**
   * Shared builder for every observer; buildProperties calls applyConfig on it, so it must be
   * non-null before any query is captured.
   */
  public static AppPropsBuilder appProps;

  /**
   * With the default ALL, every query is captured without looking up the session's operation.
   */
  public static Set<StatementType> typesToCapture =
      EnumSet.of(StatementType.ALL);

  static final String DEFAULT_APP_NAME = "driven-hive-agent";

  private final ASTNode ast;
  private Properties properties;

  protected ModelFlow flow;

  /**
   * Id passed to failCurrentFlow; once set, endStep marks steps failed and finish marks the whole
   * flow failed.
   */
  private String failedTaskId = null;
  /**
   * Makes finish run its work once; later calls return at once.
   */
  private boolean finished = false;
  protected final QueryPlan queryPlan;
  /**
   * Keyed by task id, in the execution order given by defineTasks; getHiveTaskById reads it
   * without holding the observer lock.
   */
  private Map<String, HiveTask> hiveTasks = Collections.synchronizedMap(new LinkedHashMap<>());
  private int stepCounter = 0;
  private Map<String, Tap> sources;
  private Map<String, Tap> sinks;
  /**
   * Starts at 0, so the first recordStepStats call always records.
   */
  private long lastRecordedStepStats = 0;

  public HiveQueryObserver(QueryPlan plan, ASTNode node) {
    queryPlan = plan ;
    ast = node ;
    fixHiveOperation();
    // An uncaptured query leaves flow, properties and taps null; finish and recordStepStats then
    // skip their work because flow is null.
    if (!captureCurrentQuery()) {
      return;
    }

    buildProperties();
    defineTaps();
    startFlow();
  }

  /*
   * Runs the semantic analyzer over the AST so that the HiveOperation
   * of the current session state gets set.
   */
  private void fixHiveOperation() {
    // Without an AST, the session keeps whatever operation it already has.
    if (ast == null) {
      return;
    }
    // Analysis errors are swallowed, so construction goes on with the operation the session
    // already holds.
    try {
      BaseSemanticAnalyzer semanticAnalyzer = SemanticAnalyzerFactory.get(SessionState.get().getConf(), ast);
      Context context = new Context(SessionState.get().getConf());
      try {
        semanticAnalyzer.analyze(ast, context);
      } finally {
        // Cleared in finally so the context is released even when analysis throws.
        context.clear();
      }
    } catch (SemanticException | IOException exception) {
      // do nothing
    }
  }

  private void buildProperties() {
    HiveConf conf = SessionState.get().getConf() ;

    // In server mode this is "HiveServer2 (host)", else the fixed default.
    String defaultAppName = constructDefaultAppName();
    // Applies the usual Hadoop properties, then adds the Hive version as a framework, but only
    // when that version string is non-empty.
    appProps.applyConfig( new HadoopPropsSetter(conf,defaultAppName,null){
      @Override public void apply(AppProps appProps){
        super.apply(appProps);
        String hiveVersion = HiveUtil.getHiveFrameworkVersionString();
        if (!StringUtil.isEmpty(hiveVersion)) {
          appProps.addFramework(hiveVersion);
        }
      }
    });

    properties = appProps.buildProperties();
  }

  private void defineTaps() {
    sources = new LinkedHashMap<>();
    for (ReadEntity entity : queryPlan.getInputs()) {
      try {
        // Partition inputs are skipped; other inputs become sources keyed by entity name, so a
        // repeated name keeps one entry.
        if (entity.getTyp() != Entity.Type.PARTITION) {
          sources.put(entity.getName(), TapUtils.convertToTap(entity));
        }
      } catch (Exception exception) {
        AgentLogger.LOG.error("exception while fetching inputs from metastore", exception);
      }
    }
    if (sources.isEmpty()) {
      AgentLogger.LOG.debug("found no source taps. possible unknown task type query: {}", queryPlan.getQueryString());
    }
    sinks = new LinkedHashMap<>();

    for (WriteEntity entity : queryPlan.getOutputs()) {
      try {
        // Only table outputs become sinks.
        if (entity.getTyp() == Entity.Type.TABLE) {
          sinks.put(entity.getName(), TapUtils.convertToTap(entity));
        }
      } catch (Exception exception) {
        AgentLogger.LOG.error("exception while fetching outputs from metastore", exception);
      }
    }

    // A query that reads but writes no table, such as a plain select, is given the stdout sink.
    if (!sources.isEmpty() && sinks.isEmpty()) {
      sinks.put("stdout", TapUtils.STDOUT);
    }

    // if this is a drop table, don't capture this as having outputs
    if (queryPlan.getQueryStr().trim().toLowerCase().startsWith("drop")) {
      sinks.clear();
    }
  }

  private void startFlow() {
    Map<String, String> flowDescriptor = new HashMap<>();

    String queryString = queryPlan.getQueryString();
    // The sanitize switch lives on HiveHistoryDecorator and changes only the text stored in the
    // descriptor.
    if (HiveHistoryDecorator.sanitizeQueries) {
      queryString = HiveUtil.sanitizeQuery(queryString);
    }

    flowDescriptor.put("statement_types", "HiveQL");
    flowDescriptor.put("statements", queryString);

    if (HiveHistoryDecorator.captureExplainPlans) {
      // Stores null when the explain plan cannot be built.
      flowDescriptor.put("statement_plans", getExplainPlan());
    }

    // The session settings driven.flow.description and driven.flow.name override the defaults; the
    // name falls back to the query id.
    String description = SessionState.get().getConf().get("driven.flow.description", "Apache Hive");
    flowDescriptor.put("description", description);

    // The TreeSet sorts the Oozie tags and drops duplicates.
    Set<String> flowTags = new TreeSet<>(Arrays.asList(new HadoopPropsSetter(SessionState.get().getConf()).parseOozieTags(true)));
    String flowName = SessionState.get().getConf().get( "driven.flow.name", queryPlan.getQueryId());

    flow = new ModelFlow(getPlatformInfo(), queryPlan.getQueryId(), flowName, properties, properties,
        sources, sinks, flowTags, flowDescriptor, CounterStrategyFactory.NULL);
    // Tasks are defined after the flow exists, because each step is built with a reference to it;
    // the flow is marked running only once all steps are in place.
    defineTasks();
    flow.getFlowStats().markStartedThenRunning();
    AgentLogger.LOG.debug("app id is {}", AppProps.getApplicationID());
    AgentLogger.LOG.debug("flow id is {}", flow.getID());
  }

  protected PlatformInfo getPlatformInfo() {
    return HadoopUtil.createPlatformInfo(JobConf.class, "org/apache/hadoop", "Hadoop MR");
  }

  private String getExplainPlan() {
    ExplainTask explain = new ExplainTask();
    explain.initialize(SessionState.get().getConf(), queryPlan, null);
    List<Task<?>> rootTasks = queryPlan.getRootTasks();

    try {
      // Any exception yields null, including a null AST failing at ast.dump(); the JSON is
      // indented by two spaces.
      JSONObject explainPlan = explain.getJSONPlan(null, ast.dump(), rootTasks, queryPlan.getFetchTask(), true, false, false);
      return explainPlan.toString(2);
    } catch (Exception exception) {
      return null;
    }
  }

  private void defineTasks() {
    ArrayList<Task<?>> taskList = queryPlan.getRootTasks();
    // Works on a copy so that forcing execution ordering does not change the session's own
    // configuration.
    HiveConf confCopy = new HiveConf(SessionState.get().getConf());
    confCopy.set("hive.stageid.rearrange", "execution");

    // Steps are numbered in this order by stepCounter, so the first task to execute gets step
    // ordinal 0.
    List<Task> tasks = StageIDsRearranger.getExplainOrder(confCopy, taskList);

    for (Task task : tasks) {
      HiveTask hiveTask = createHiveTask(task);
      hiveTasks.put(task.getId(), hiveTask);
    }
  }

  public boolean captureCurrentQuery() {
    // Once a flow exists, the query stays captured whatever its type.
    if (flow != null) {
      return true;
    }

    if (typesToCapture.contains(StatementType.ALL)) {
      return true;
    }

    // perform lookup of type of query and see if we should add this record
    HiveOperation currentOperation = SessionState.get().getHiveOperation();
    // Maps the operation set by fixHiveOperation to a statement type to test against
    // typesToCapture.
    StatementType currentType = HiveUtil.getStatementTypeforHiveOperation(currentOperation);

    if (typesToCapture.contains(currentType)) {
      return true;
    }

    return false;
  }

  public synchronized void finish() {
    if (finished) {
      return;
    }

    if (flow != null) {
      // A recorded task failure wins over success; markFailed is skipped if the flow is already
      // failed, and uses that task's throwable.
      if (failedTaskId != null) {
        if(!flow.getFlowStats().isFailed()) {
          flow.getFlowStats().markFailed(getHiveTaskById(failedTaskId).getThrowable());
        }
      } else {
        flow.getFlowStats().markSuccessful();
      }

      // mark any pending steps as skipped
      for (HiveTask task : hiveTasks.values()) {
        if (task.getStep().isPending()) {
          task.getStep().markSkipped();
        }
      }
      // After clearing, startStep and endStep find no task and return.
      hiveTasks.clear();
    }

    finished = true;
  }

  public synchronized void startStep(Task<?> task) {
    AgentLogger.LOG.debug("starting task queryId={} taskId={}", queryPlan.getQueryId(), task.getId());

    if (captureCurrentQuery()) {
      HiveTask hiveTask = getHiveTaskById(task.getId());

      // Ids not registered by defineTasks are ignored.
      if (hiveTask == null) {
        return;
      }

      hiveTask.getStep().getFlowStepStats().markStartedThenRunning();
    }
  }

  protected HiveTask createHiveTask(Task<?> task) {
    // For example, query id q1 and task Stage-1 give the step name "q1/Stage-1".
    String stepName = String.format("%s/%s", queryPlan.getQueryId(), task.getId());
    HiveTask hiveTask = new HiveTask(task);
    ModelFlowStep modelFlowStep = createFlowStep(stepName, flow, hiveTask);
    hiveTask.setStep(modelFlowStep);
    return hiveTask;
  }

  /**
   * Create a step for counting up actions of these types
   *
   * @return a step.
   * @param stepName
   * @param flow
   * @param hiveTask
   */
  protected ModelFlowStep createFlowStep(String stepName, ModelFlow flow, HiveTask hiveTask) {
    Map<String, String> stepDescriptor = new HashMap<>();
    // map the id and name of the task with the cascading step id and name
    stepDescriptor.put("external_id", hiveTask.getTask().getId());
    stepDescriptor.put("external_name", hiveTask.getTask().getName());
    stepDescriptor.put("description", "hive task of type " + hiveTask.getTask().getClass().getName());

    FlowNodeGraph flowNodeGraph = new FlowNodeGraph();
    // stepCounter is post-incremented, so ordinals run 0, 1, 2 across the query's tasks.
    return new ModelFlowStep(flow, stepName, stepCounter++, flowNodeGraph, stepDescriptor, hiveTask);
  }

  public synchronized void endStep(Task<?> task) {
    AgentLogger.LOG.debug("ending step query={} task={}", queryPlan.getQueryId(), task.getId());

    if (captureCurrentQuery()) {
      HiveTask hiveTask = getHiveTaskById(task.getId());

      if (hiveTask == null) {
        return;
      }

      // Only map-reduce tasks get Hadoop counters, taken from the current MapRedStats when
      // present.
      if (task instanceof MapRedTask) {
        MapRedStats mapRedStats = driven.agent.util.HadoopUtil.getCurrentMapRedStats(task);
        if (mapRedStats != null) {
          hiveTask.setCounters(driven.agent.util.HadoopUtil.hadoopCountersAsMap(mapRedStats.getCounters()));
        }
      }

      ModelStepStats modelStepStats = hiveTask.getStep().getFlowStepStats();
      modelStepStats.captureDetail();

      // Any failure recorded for the query fails this step and all its child nodes; otherwise they
      // are all marked successful.
      if (failedTaskId != null) {
        modelStepStats.markFailed(hiveTask.getThrowable());

        for (FlowNodeStats nodeStats : modelStepStats.getChildren()) {
          nodeStats.markFailed(hiveTask.getThrowable());
        }
      } else {
        modelStepStats.markSuccessful();

        for (FlowNodeStats nodeStats : modelStepStats.getChildren()) {
          nodeStats.markSuccessful();
        }
      }

      // Child stats are recorded after the final marks so they hold the end state.
      modelStepStats.recordChildStats();
    }
  }

  public HiveTask getHiveTaskById(String taskId) {
    return hiveTasks.get(taskId);
  }

  public void failCurrentFlow(String taskID, Throwable throwable) {
    if (!captureCurrentQuery()) {
      return;
    }

    AgentLogger.LOG.debug("marking task='{}' as failed", taskID, throwable);
    // The task id must be registered, or getHiveTaskById returns null and this line throws a
    // NullPointerException.
    getHiveTaskById(taskID).setThrowable(throwable);
    // Set before endStep so that the step and then, through finish, the flow are marked failed.
    failedTaskId = taskID;
    endStep(getHiveTaskById(taskID).getTask());
    finish();
  }

  void recordStepStats(String taskId) {
    long now = System.currentTimeMillis();
    final long fiveSeconds = 5 * 1000;
    // One timestamp is shared by all tasks, so the throttle is per query: if the last record was
    // at 10000 ms, a call at 14000 is skipped and one at 15001 records.
    if (taskId != null && flow != null) {

      // only slurp from Hadoop API every 5 seconds
      if ((now - lastRecordedStepStats) > fiveSeconds) {
        getHiveTaskById(taskId).getStep().getFlowStepStats().recordChildStats();
        lastRecordedStepStats = now;
      }
    }
  }

  private String constructDefaultAppName() {
    String defaultAppName = DEFAULT_APP_NAME;

    // If the host name cannot be resolved, the fixed default name is kept.
    if (HiveUtil.getMode() == HiveUtil.Mode.SERVER) {
      try {
        String hostName = InetAddress.getLocalHost().getHostName();
        defaultAppName = String.format("%s (%s)", "HiveServer2", hostName);
      } catch (UnknownHostException exception) {
        // do nothing. use default
      }
    }

    return defaultAppName;
  }

}
