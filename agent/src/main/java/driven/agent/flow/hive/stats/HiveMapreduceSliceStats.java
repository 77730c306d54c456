/*
 * Wraps one MapReduce TaskReport for a step of a Hive query and answers the slice questions from
 * it: ids, state, progress, times, diagnostics and the successful attempt. The constructor copies
 * the report's counters into the base class's group-to-counter map. Every other answer is read
 * from the report each time it is asked. The status maps the report's TIPStatus onto Cascading's,
 * and falls back to the parent step's status.
 */
package driven.agent.flow.hive.stats;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import cascading.stats.CascadingStats;
import org.apache.hadoop.mapred.TIPStatus;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskReport;

/**
 * A slice of a Hive MapReduce job's node: one task, as its task report showed it when fetched.
 */
public class HiveMapreduceSliceStats extends HiveSliceStats<HiveMapreduceSliceStats.Kind>
  {
  public enum Kind
    {
      MAPPER, REDUCER, SETUP, CLEANUP
    }

  private final String id;
  private final CascadingStats.Status parentStatus;
  private final Kind kind;
  private final TaskReport taskReport;
  private final long lastFetch;

  public HiveMapreduceSliceStats( String id, CascadingStats.Status parentStatus, Kind kind, TaskReport taskReport, long lastFetch )
    {
    this.id = id;
    this.parentStatus = parentStatus;
    this.kind = kind;
    this.taskReport = taskReport;
    this.lastFetch = lastFetch;

    // Without task counters the base class's empty map stays, so every counter lookup answers 0.
    Counters taskCounters = taskReport.getTaskCounters();

    if( taskCounters == null )
      return;

    // LinkedHashMaps keep the groups and counters in the order the report lists them.
    counters = new LinkedHashMap<String, Map<String, Long>>();

    for( CounterGroup group : taskCounters )
      {
      Map<String, Long> values = new LinkedHashMap<String, Long>();

      for( Counter counter : group )
        values.put( counter.getName(), counter.getValue() );

      counters.put( group.getName(), values );
      }
    }

  @Override
  public String getID()
    {
    return id;
    }

  @Override
  public Kind getKind()
    {
    return kind;
    }

  /**
   * The task's status; a task the report does not place yet takes its step's.
   */
  @Override
  public CascadingStats.Status getStatus()
    {
    TIPStatus status = taskReport.getCurrentStatus();

    if( status == null )
      return parentStatus;

    // For example, COMPLETE gives SUCCESSFUL and KILLED gives STOPPED; any TIPStatus not listed
    // here takes the step's status.
    switch( status )
      {
      case PENDING:
        return CascadingStats.Status.PENDING;
      case RUNNING:
        return CascadingStats.Status.RUNNING;
      case COMPLETE:
        return CascadingStats.Status.SUCCESSFUL;
      case KILLED:
        return CascadingStats.Status.STOPPED;
      case FAILED:
        return CascadingStats.Status.FAILED;
      default:
        return parentStatus;
      }
    }

  @Override
  public String getProcessStepID()
    {
    // The job the task belongs to, so every slice of one job shares this step id.
    return taskReport.getTaskID().getJobID().toString();
    }

  @Override
  public String getProcessSliceID()
    {
    return taskReport.getTaskId();
    }

  @Override
  public String getProcessStatus()
    {
    return taskReport.getState();
    }

  @Override
  public float getProcessProgress()
    {
    return taskReport.getProgress();
    }

  @Override
  public long getProcessStartTime()
    {
    return taskReport.getStartTime();
    }

  @Override
  public long getProcessFinishTime()
    {
    return taskReport.getFinishTime();
    }

  @Override
  public String[] getDiagnostics()
    {
    return taskReport.getDiagnostics();
    }

  /**
   * The successful attempt, once there is one.
   */
  @Override
  public Map<Integer, FlowSliceAttempt> getAttempts()
    {
    TaskAttemptID attemptID = taskReport.getSuccessfulTaskAttemptId();

    // Both a recorded successful attempt and a status that maps to SUCCESSFUL are needed; a report
    // with an attempt id whose status maps elsewhere gives no attempts.
    if( attemptID == null || getStatus() != CascadingStats.Status.SUCCESSFUL )
      return Collections.emptyMap();

    // Keyed by the attempt's number within its task, with the report's state as the attempt's
    // process status.
    return successfulAttempt( attemptID.getId(), taskReport.getState() );
    }

  @Override
  public long getLastSuccessfulCounterFetchTime()
    {
    return lastFetch;
    }
  }
