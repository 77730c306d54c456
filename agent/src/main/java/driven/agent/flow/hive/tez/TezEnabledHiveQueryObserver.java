/*
 * Adds Tez handling to Hive query capture. It reports Tez as the platform when the session's
 * execution engine is tez and builds TezHiveTask steps for Tez tasks. When a Tez task ends, it
 * fills in the tracking URL, counters and application id from the session before handing the task
 * to the base observer.
 */
package driven.agent.flow.hive.tez;

import cascading.flow.hadoop.util.HadoopUtil;
import cascading.flow.planner.PlatformInfo;

import driven.agent.flow.hive.HiveQueryObserver;
import driven.agent.flow.hive.HiveTask;
import driven.agent.util.TezUtil;
import driven.model.ModelFlowStep;

import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.exec.tez.TezSessionState;
import org.apache.hadoop.hive.ql.exec.tez.TezTask;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.tez.common.counters.TezCounters;
import org.apache.tez.dag.api.DAG;

public class TezEnabledHiveQueryObserver extends HiveQueryObserver
  {
  public TezEnabledHiveQueryObserver( QueryPlan queryPlan, ASTNode ast )
    {
    super( queryPlan, ast );
    }

  @Override
  protected PlatformInfo getPlatformInfo()
    {
    // The engine setting defaults to "mr", so anything other than an explicit "tez" keeps the base
    // platform info.
    if( "tez".equals( SessionState.get().getConf().get( "hive.execution.engine", "mr" ) ) )
      return HadoopUtil.createPlatformInfo( DAG.class, null, "Tez" );
    else
      return super.getPlatformInfo();
    }

  @Override
  public synchronized void endStep( Task<?> tezTask )
    {
    // Only Tez tasks of a captured query are filled in here; super.endStep runs for every task,
    // after these fields are set.
    if( captureCurrentQuery() && tezTask instanceof TezTask )
      {
      HiveTask hiveTask = getHiveTaskById( tezTask.getId() );
      TezSessionState tezSessionState = SessionState.get().getTezSession();

      // Without a Tez session state there is no tracking URL.
      hiveTask.setUrl( tezSessionState == null ? null : TezUtil.getTrackingURL( tezSessionState.getSession() ) );

      TezCounters tezCounters = ( ( TezTask ) tezTask ).getTezCounters();

      hiveTask.setCounters( TezUtil.tezCountersAsMap( tezCounters ) );

      if( tezSessionState != null && tezSessionState.getSession() != null )
        {
        // The app master's application id serves as the job id, and with no session or no id the
        // job id is left as it was.
        ApplicationId applicationId = tezSessionState.getSession().getAppMasterApplicationId();

        if( applicationId != null )
          hiveTask.setJobId( applicationId.toString() );
        }
      }

    super.endStep( tezTask );
    }

  @Override
  protected HiveTask createHiveTask( Task<?> task )
    {
    if( !( task instanceof TezTask ) )
      return super.createHiveTask( task );

    // Step names join the query id and the task id, so query "q1" and task "t2" give "q1/t2".
    String stepName = String.format( "%s/%s", this.queryPlan.getQueryId(), task.getId() );

    HiveTask hiveTask = new TezHiveTask( task );

    // The step is created with this task and then stored back on it, so the task and the step
    // refer to each other.
    ModelFlowStep modelFlowStep = createFlowStep( stepName, this.flow, hiveTask );

    hiveTask.setStep( modelFlowStep );

    return hiveTask;
    }
  }
