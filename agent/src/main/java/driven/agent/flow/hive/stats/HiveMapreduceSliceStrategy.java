/*
 * Builds per-task slice statistics for one Hive MapReduce job and one task kind. The constructor
 * looks up the job's RunningJob once through a JobClient. Each getFlowSliceStats call then reads
 * the mapreduce Job from that RunningJob by reflection, fetches the task reports for the
 * configured kind, and wraps each report in a HiveMapreduceSliceStats that carries the parent
 * step's current status. Failures at either stage are logged rather than thrown, so callers get an
 * empty map instead of an exception.
 */
package driven.agent.flow.hive.stats;

import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.stats.ProvidesCounters;

import driven.agent.util.AgentLogger;
import driven.agent.util.ReflectUtil;
import driven.common.util.IDUtil;
import driven.model.stats.SliceStatsStrategy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskReport;
import org.apache.hadoop.mapreduce.TaskType;

public class HiveMapreduceSliceStrategy implements SliceStatsStrategy<HiveMapreduceSliceStats.Kind>
  {

  private HiveMapreduceSliceStats.Kind kind;

  private final String jobId;
  private JobConf jobConf;
  private JobClient jobClient;
  private RunningJob runningJob;
  private FlowStepStats parentStats;


  public HiveMapreduceSliceStrategy(final JobConf jobConf, final String jobId, final FlowStepStats parentStats, final HiveMapreduceSliceStats.Kind kind )
    {
    this.kind = kind;
    this.jobId = jobId;
    this.jobConf = jobConf;
    this.parentStats = parentStats;

    initialize();
    }

  /**
   * If the lookup throws an IOException, runningJob stays null and the error is only logged.
   */
  private void initialize()
    {
    try
      {
      jobClient = new JobClient( jobConf );
      runningJob = jobClient.getJob( JobID.forName( jobId ) );
      }
    catch ( IOException exception )
      {
      AgentLogger.LOG.error( "failed to obtain RunningJob instance", exception );
      }
    }

  @Override
  public boolean flowSliceStatsProvideCounters()
    {
    // The check is made against the stats class itself rather than an instance, so the answer is
    // the same for every strategy and every call.
    return ProvidesCounters.class.isAssignableFrom( HiveMapreduceSliceStats.class );
    }

  @Override
  public Map<String, FlowSliceStats<HiveMapreduceSliceStats.Kind>> getFlowSliceStats()
    {
    final Map<String, FlowSliceStats<HiveMapreduceSliceStats.Kind>> sliceStatsMap = new HashMap<>();
    // The time is taken once before the reports are fetched, so every slice built in this call
    // carries the same fetch time.
    long lastFetch = System.currentTimeMillis();
    TaskReport[] reports;
    try
      {
      reports = retrieveTaskReports( kind );
      }
    catch ( Exception exception )
      {
      // Any exception raised while fetching falls back to an empty report array, not only the
      // declared IOException or InterruptedException, so the method returns an empty map.
      AgentLogger.LOG.error( "problem while fetching TaskReports", exception );
      AgentLogger.LOG.error( "could not fetch TaskReports of kind {} for job {}", kind, jobId );
      reports = new TaskReport[ 0 ];
      }

    for ( final TaskReport taskReport : reports )
      {
      // Reports are keyed by the ID derived from their task id, and if two reports yield the same
      // key, the later one replaces the earlier.
      final String id = IDUtil.createID( taskReport.getTaskId() );
      sliceStatsMap.put( id, new HiveMapreduceSliceStats( id, parentStats.getStatus(), kind, taskReport, lastFetch ) );
      }
    return sliceStatsMap;
    }

  private TaskReport[] retrieveTaskReports( final HiveMapreduceSliceStats.Kind kind ) throws IOException, InterruptedException
    {
    // The mapreduce Job is read by reflection from the RunningJob's field named job, and its
    // getTaskReports takes the TaskType chosen below.
    final Job job = ReflectUtil.returnInstanceFieldIfExistsSafe( runningJob, "job" );
    switch( kind )
      {
      case MAPPER:
        return job.getTaskReports( TaskType.MAP );
      case REDUCER:
        return job.getTaskReports( TaskType.REDUCE );
      case SETUP:
        return job.getTaskReports( TaskType.JOB_SETUP );
      case CLEANUP:
        return job.getTaskReports( TaskType.JOB_CLEANUP );
      // A kind without a mapping here yields no reports and so no slices.
      default:
        return new TaskReport[ 0 ];
      }
    }

  @Override
  public HiveMapreduceSliceStats.Kind getKind()
    {
    return kind;
    }
  }
