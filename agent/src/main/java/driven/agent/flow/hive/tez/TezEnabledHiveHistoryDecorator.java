/*
 * Extends the Hive history decorator for Tez. It creates Tez-aware query observers, and when a Tez
 * task reports its Hadoop id it records the Tez session's tracking URL on the task instead of
 * passing the property on.
 */
package driven.agent.flow.hive.tez;

import driven.agent.flow.hive.HiveHistoryDecorator;
import driven.agent.flow.hive.HiveQueryObserver;
import driven.agent.flow.hive.HiveTask;
import driven.agent.util.TezUtil;

import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.exec.tez.TezTask;
import org.apache.hadoop.hive.ql.history.HiveHistory;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.session.SessionState;

public class TezEnabledHiveHistoryDecorator extends HiveHistoryDecorator
  {
  @Override
  protected HiveQueryObserver createHiveQueryObserver( QueryPlan plan, ASTNode ast )
    {
    return new TezEnabledHiveQueryObserver( plan, ast );
    }

  @Override
  public void setTaskProperty( String queryId, String taskId, HiveHistory.Keys propName, String propValue )
    {
    if( propName == HiveHistory.Keys.TASK_HADOOP_ID )
      {
      // The task is looked up within its active query; tasks that are not found or are not a
      // TezTask fall through to the base handling.
      HiveTask hiveTask = activeHiveQueries.get( queryId ).getHiveTaskById( taskId );

      if( hiveTask != null && hiveTask.getTask() instanceof TezTask )
        hiveTask.setUrl( TezUtil.getTrackingURL( SessionState.get().getTezSession().getSession() ) );
      else
        super.setTaskProperty( queryId, taskId, propName, propValue );
      }
    else
      {
      super.setTaskProperty( queryId, taskId, propName, propValue );
      }
    }
  }
