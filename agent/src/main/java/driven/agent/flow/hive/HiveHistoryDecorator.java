/*
 * Every HiveHistory call goes first to the wrapped history, when one is set, and then, for the
 * calls a query's run makes, to the HiveQueryObserver kept in activeHiveQueries under that query's
 * id. The first logPlanProgress of a query creates its observer, and endQuery removes it. Task
 * calls for an id with no observer only reach the wrapped history. The two static flags are shared
 * by every instance in the JVM, and logPlanProgress can clear sanitizeQueries. Each observer call
 * sits in its own try block, so a failure in one step doesn't stop the later calls for the same
 * query.
 */
package driven.agent.flow.hive;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.history.HiveHistory;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseUtils;
import org.apache.hadoop.mapred.Counters;

import driven.agent.util.AgentLogger;
import driven.agent.util.HadoopUtil;
import driven.agent.util.HiveUtil;
import driven.common.util.ReflectUtil;

/**
 * Stands in for the session's HiveHistory: every call goes on to the original, and the calls the
 * Driver makes as it runs a query drive a HiveQueryObserver, which builds the query's model flow.
 * In Hive's order: the plan's progress creates the observer, a task's start starts its step, its
 * Hadoop id gives the step its job and tracking URL, counters and progress record the step's
 * stats, a failing return code fails the flow, a task's end ends its step and the query's end
 * finishes the flow. A failure of the observer is logged and never reaches Hive.
 */
public class HiveHistoryDecorator implements HiveHistory
  {
  /**
   * Static and mutable, so one setting holds for every decorator rather than for each session.
   */
  public static boolean captureExplainPlans = false;
  /**
   * Cleared by logPlanProgress once it finds the running Hive can't redact queries; from then on
   * that check and its warning are skipped.
   */
  public static boolean sanitizeQueries = false;

  /**
   * Query id to its observer, present from the query's first plan progress until endQuery removes
   * it; every task callback looks its observer up here.
   */
  protected final Map<String, HiveQueryObserver> activeHiveQueries = new ConcurrentHashMap<String, HiveQueryObserver>();
  /** the Driver logs a plan's progress once more after its query ended */
  private final Set<String> endedQueries = Collections.newSetFromMap( new ConcurrentHashMap<String, Boolean>() );

  /**
   * May be null; each call then only drives the observer, and getHistFileName answers null.
   */
  private HiveHistory original;

  public void setOriginal( HiveHistory original )
    {
    this.original = original;
    }

  protected HiveQueryObserver createHiveQueryObserver( QueryPlan plan, ASTNode ast )
    {
    return new HiveQueryObserver( plan, ast );
    }

  @Override
  public String getHistFileName()
    {
    return original == null ? null : original.getHistFileName();
    }

  @Override
  public void startQuery( String command, String id )
    {
    if( original != null )
      original.startQuery( command, id );
    }

  @Override
  public void setQueryProperty( String queryId, Keys propName, String propValue )
    {
    if( original != null )
      original.setQueryProperty( queryId, propName, propValue );
    }

  @Override
  public void logPlanProgress( QueryPlan plan ) throws IOException
    {
    if( original != null )
      original.logPlanProgress( plan );

    // Plan progress can be logged more than once for a query, so only the first log for an id
    // creates an observer, and an id that has already ended never gets another one.
    if( activeHiveQueries.containsKey( plan.getQueryId() ) || endedQueries.contains( plan.getQueryId() ) )
      return;

    try
      {
      // Checked for each new query until it fails once; clearing the flag stops later queries from
      // checking and warning again.
      if( sanitizeQueries && !HiveUtil.supportsQuerySanitization() )
        {
        AgentLogger.LOG.warn( "this Hive release can't redact queries, statements are reported as they are" );
        sanitizeQueries = false;
        }

      // The query text is parsed again to give the observer its syntax tree; if the parse throws,
      // the query is logged and left unobserved.
      ASTNode ast = ParseUtils.findRootNonNullToken( new ParseDriver().parse( plan.getQueryString() ) );

      activeHiveQueries.put( plan.getQueryId(), createHiveQueryObserver( plan, ast ) );
      }
    catch( Throwable throwable )
      {
      AgentLogger.LOG.error( "unable to observe query: {}", plan.getQueryId(), throwable );
      }
    }

  @Override
  public void startTask( String queryId, Task<? extends Serializable> task, String taskName )
    {
    if( original != null )
      original.startTask( queryId, task, taskName );

    // Looked up before the try, so a task of an unobserved query only reaches the wrapped history.
    HiveQueryObserver observer = activeHiveQueries.get( queryId );

    try
      {
      if( observer != null )
        observer.startStep( task );
      }
    catch( Throwable throwable )
      {
      AgentLogger.LOG.error( "unable to start step for task: {}", task.getId(), throwable );
      }
    }

  @Override
  public void setTaskProperty( String queryId, String taskId, Keys propName, String propValue )
    {
    if( original != null )
      original.setTaskProperty( queryId, taskId, propName, propValue );

    HiveQueryObserver observer = activeHiveQueries.get( queryId );

    if( observer == null )
      return;

    try
      {
      // Null when the observer knows no task with this id; every branch below then does nothing.
      HiveTask hiveTask = observer.getHiveTaskById( taskId );

      if( propName == Keys.TASK_HADOOP_ID && hiveTask != null )
        {
        // The Hadoop id is the job id, and the step's tracking URL is derived from it.
        hiveTask.setJobId( propValue );
        hiveTask.setUrl( HadoopUtil.getTrackingURL( propValue ) );
        }
      else if( propName == Keys.TASK_HADOOP_PROGRESS || propName == Keys.TASK_COUNTERS )
        {
        if( hiveTask != null )
          observer.recordStepStats( taskId );
        }
      else if( propName == Keys.TASK_RET_CODE && hiveTask != null && !"0".equals( propValue ) )
        {
        // Only a non-zero return code fails the flow: "0" is ignored, while "2" fails it with the
        // task's own exception, or with a message naming the code if the task has none.
        observer.failCurrentFlow( taskId, findThrowable( hiveTask.getTask(), propValue ) );
        }
      }
    catch( Throwable throwable )
      {
      AgentLogger.LOG.error( "unable to record property: {} of task: {}", propName, taskId, throwable );
      }
    }

  /**
   * The task's own exception when it has one, else one telling the return code.
   */
  private static Throwable findThrowable( Task<?> task, String returnCode )
    {
    Object exception = null;

    try
      {
      // Looked up by name, so a Task class without getException gives null, and a failed
      // invocation is swallowed.
      exception = ReflectUtil.invokeInstanceMethodIfExists( task, "getException" );
      }
    catch( Throwable throwable )
      {
      // no exception to report
      }

    // A null or non-Throwable result falls back to a message such as "task: Stage-1, failed with
    // return code: 2".
    if( exception instanceof Throwable )
      return (Throwable) exception;

    return new Exception( String.format( "task: %s, failed with return code: %s", task.getId(), returnCode ) );
    }

  @Override
  public void setTaskCounters( String queryId, String taskId, Counters counters )
    {
    if( original != null )
      original.setTaskCounters( queryId, taskId, counters );

    HiveQueryObserver observer = activeHiveQueries.get( queryId );

    try
      {
      // The counters argument only reaches the wrapped history; recordStepStats gathers the step's
      // stats itself, which is why progressTask can pass null.
      if( observer != null && observer.getHiveTaskById( taskId ) != null )
        observer.recordStepStats( taskId );
      }
    catch( Throwable throwable )
      {
      AgentLogger.LOG.error( "unable to record counters of task: {}", taskId, throwable );
      }
    }

  @Override
  public void printRowCount( String queryId )
    {
    if( original != null )
      original.printRowCount( queryId );
    }

  @Override
  public void progressTask( String queryId, Task<? extends Serializable> task )
    {
    if( original != null )
      original.progressTask( queryId, task );

    // Routed through setTaskCounters with null counters, so the wrapped history also gets a
    // setTaskCounters call after its progressTask call.
    setTaskCounters( queryId, task.getId(), null );
    }

  @Override
  public void endTask( String queryId, Task<? extends Serializable> task )
    {
    if( original != null )
      original.endTask( queryId, task );

    HiveQueryObserver observer = activeHiveQueries.get( queryId );

    try
      {
      if( observer != null )
        observer.endStep( task );
      }
    catch( Throwable throwable )
      {
      AgentLogger.LOG.error( "unable to end step of task: {}", task.getId(), throwable );
      }
    }

  @Override
  public void endQuery( String queryId )
    {
    if( original != null )
      original.endQuery( queryId );

    // The id is marked ended before its observer is removed, so a plan-progress log that comes in
    // between finds it in one collection or the other and never creates a second observer.
    endedQueries.add( queryId );
    HiveQueryObserver observer = activeHiveQueries.remove( queryId );

    try
      {
      // The observer is already out of the map, so task calls that arrive after this point reach
      // only the wrapped history.
      if( observer != null )
        observer.finish();
      }
    catch( Throwable throwable )
      {
      AgentLogger.LOG.error( "unable to finish query: {}", queryId, throwable );
      }
    }

  @Override
  public void setIdToTableMap( Map<String, String> map )
    {
    if( original != null )
      original.setIdToTableMap( map );
    }

  @Override
  public void closeStream()
    {
    if( original != null )
      original.closeStream();
    }
  }
