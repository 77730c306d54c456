/*
 * Holds one Tez task's slice as mutable state that a caller fills through the setters, and derives
 * the slice answers from it. A time of 0 means not yet known: progress becomes 1 only once a
 * finish time is set, and the start time falls back to the submit time. The status name also
 * serves as the process status. The one successful attempt is reported under event id 0, with the
 * attempt id as its process status.
 */
package driven.agent.flow.hive.stats.tez;

import java.util.Collections;
import java.util.Map;

import cascading.stats.CascadingStats;
import cascading.stats.tez.TezNodeStats;
import driven.agent.flow.hive.stats.HiveSliceStats;

/**
 * A slice of a Tez vertex: one task, as the timeline last showed it. It is known by its Tez task
 * id, which is its process slice id.
 */
public class HiveTezSliceStats extends HiveSliceStats<TezNodeStats.Kind>
  {
  private final String id;
  private final TezNodeStats.Kind kind;
  private final String vertexID;
  private final String taskID;
  /**
   * May be null; getProcessStatus then answers null.
   */
  private CascadingStats.Status status;
  /**
   * All three times stay 0 until their setters run; see getProcessStartTime and
   * getProcessProgress.
   */
  private long submitTime;
  private long startTime;
  private long finishTime;
  private String diagnostics;
  private String successfulAttemptID;
  private long lastFetch;

  public HiveTezSliceStats( String id, TezNodeStats.Kind kind, CascadingStats.Status status, String vertexID, String taskID )
    {
    this.id = id;
    this.kind = kind;
    this.status = status;
    this.vertexID = vertexID;
    this.taskID = taskID;
    }

  public void setStatus( CascadingStats.Status status )
    {
    this.status = status;
    }

  public void setSubmitTime( long submitTime )
    {
    this.submitTime = submitTime;
    }

  public void setStartTime( long startTime )
    {
    this.startTime = startTime;
    }

  public void setFinishTime( long finishTime )
    {
    this.finishTime = finishTime;
    }

  public void setDiagnostics( String diagnostics )
    {
    this.diagnostics = diagnostics;
    }

  public void setSuccessfulAttemptID( String successfulAttemptID )
    {
    this.successfulAttemptID = successfulAttemptID;
    }

  public void setCounters( Map<String, Map<String, Long>> counters )
    {
    // Null means no counters and becomes an empty map, so the base class's lookups never meet a
    // null map.
    this.counters = counters == null ? Collections.<String, Map<String, Long>>emptyMap() : counters;
    }

  public void setLastFetch( long lastFetch )
    {
    this.lastFetch = lastFetch;
    }

  @Override
  public String getID()
    {
    return id;
    }

  @Override
  public TezNodeStats.Kind getKind()
    {
    return kind;
    }

  @Override
  public CascadingStats.Status getStatus()
    {
    return status;
    }

  @Override
  public String getProcessStepID()
    {
    return vertexID;
    }

  @Override
  public String getProcessSliceID()
    {
    return taskID;
    }

  @Override
  public String getProcessStatus()
    {
    return status == null ? null : status.name();
    }

  @Override
  public float getProcessProgress()
    {
    // Only 0 or 1, with nothing in between: a running task whose finishTime is still 0 reports 0.
    return finishTime != 0 ? 1 : 0;
    }

  @Override
  public long getProcessStartTime()
    {
    // For example, a task submitted at 1000 and not yet started reports 1000; once it starts at
    // 1500, it reports 1500.
    return startTime != 0 ? startTime : submitTime;
    }

  @Override
  public long getProcessFinishTime()
    {
    return finishTime;
    }

  @Override
  public String[] getDiagnostics()
    {
    // A single diagnostics string becomes a one-element array; none gives an empty array rather
    // than null.
    return diagnostics == null ? new String[ 0 ] : new String[]{diagnostics};
    }

  /**
   * The successful attempt, once there is one.
   */
  @Override
  public Map<Integer, FlowSliceAttempt> getAttempts()
    {
    // An empty attempt id counts as no attempt, just like null.
    if( successfulAttemptID == null || successfulAttemptID.isEmpty() )
      return Collections.emptyMap();

    // Tez attempts are keyed by 0, and the attempt id becomes the attempt's process status.
    return successfulAttempt( 0, successfulAttemptID );
    }

  @Override
  public long getLastSuccessfulCounterFetchTime()
    {
    return lastFetch;
    }
  }
