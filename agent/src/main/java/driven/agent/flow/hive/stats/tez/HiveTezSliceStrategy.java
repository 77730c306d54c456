/*
 * Collects per-task slice statistics for one Tez vertex of a Hive query by paging through the
 * vertex's tasks on the YARN timeline server. Each getFlowSliceStats call first refreshes the
 * vertex's total task count from the DAG client. It then fetches pages of up to fetchLimit task
 * statuses, each resuming from the last task id seen, creating a HiveTezSliceStats for each new
 * task and refreshing tasks it already holds. The slice map and the resolved vertex id live in
 * fields, so repeated calls keep and update earlier slices. A failed fetch is logged and ends the
 * current pass early.
 */
package driven.agent.flow.hive.stats.tez;

import cascading.CascadingException;
import cascading.stats.CascadingStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.tez.TezNodeStats;
import cascading.stats.tez.util.TaskStatus;
import cascading.stats.tez.util.TimelineClient;
import cascading.util.Util;

import driven.agent.util.AgentLogger;
import driven.common.util.IDUtil;
import driven.model.stats.SliceStatsStrategy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.tez.dag.api.TezException;
import org.apache.tez.dag.api.Vertex;
import org.apache.tez.dag.api.client.DAGClient;
import org.apache.tez.dag.api.client.Progress;
import org.apache.tez.dag.api.client.StatusGetOpts;
import org.apache.tez.dag.api.client.VertexStatus;
import org.apache.tez.dag.api.oldrecords.TaskState;

public class HiveTezSliceStrategy implements SliceStatsStrategy
  {
  private final TezNodeStats.Kind kind;
  private final Vertex vertex;
  private final DAGClient dagClient;
  private String vertexID;
  /**
   * This is the largest number of task statuses requested from the timeline server in one page.
   */
  private static int fetchLimit = 500;
  /**
   * The value is set by updateProgress from the vertex status and stays 0 until a status is
   * obtained; paging stops once the map holds this many slices.
   */
  private int totalTaskCount;

  // keep in order retrieved
  private Map<String, FlowSliceStats> sliceStatsMap = new LinkedHashMap<>();

  public HiveTezSliceStrategy( DAGClient dagClient, Vertex vertex, TezNodeStats.Kind kind )
    {
    this.kind = kind;
    this.dagClient = dagClient;
    this.vertex = vertex;
    }

  @Override
  public boolean flowSliceStatsProvideCounters()
    {
    return true;
    }

  @Override
  public Map<String, FlowSliceStats> getFlowSliceStats()
    {
    // The DAG client passed in must also be a TimelineClient, or this cast throws
    // ClassCastException.
    TimelineClient timelineClient = ( TimelineClient ) dagClient;

    // get task count
    updateProgress( dagClient, null );

    long startTime = System.currentTimeMillis();
    // The cursor starts at null on each call, so each pass reads again from the first page, and
    // tasks already known are updated rather than added.
    String fromTaskId = null;
    boolean continueIterating = true;
    int startSize = sliceStatsMap.size();
    int iteration = 0;

    // Paging is skipped when the map already holds every task the vertex reports. For example,
    // with totalTaskCount 3 and three stored slices it is skipped, and it is also skipped while
    // totalTaskCount is still 0 and the map is empty.
    while( continueIterating && sliceStatsMap.size() != totalTaskCount )
      {
      long lastFetch = System.currentTimeMillis();
      Iterator<TaskStatus> vertexChildren = getTaskStatusIterator( timelineClient, fromTaskId );

      // A null iterator means the vertex id or the page could not be obtained, so the pass ends
      // with whatever was gathered so far.
      if( vertexChildren == null )
        break;

      int added = 0, updated = 0;

      while( vertexChildren.hasNext() )
        {
        TaskStatus taskStatus = vertexChildren.next();

        // The last task id seen becomes the cursor for the next page request.
        fromTaskId = taskStatus.getTaskID();

        AgentLogger.LOG.debug( "taskId={}", fromTaskId );

        // Slices are stored under their process slice id, which is the Tez task id, so a task seen
        // on an earlier page is found again here.
        HiveTezSliceStats sliceStats = ( HiveTezSliceStats ) sliceStatsMap.get( fromTaskId );

        if( sliceStats == null )
          {
          added++;
          // Each slice gets a fresh unique ID, while the Tez task id is kept as its process slice
          // id and used as the map key; vertexID was already resolved by the page fetch above.
          sliceStats = new HiveTezSliceStats( IDUtil.createUniqueID(), kind, getStatusForTaskStatus( taskStatus.getStatus() ), vertexID, fromTaskId );
          sliceStatsMap.put( sliceStats.getProcessSliceID(), sliceStats );
          }
        else
          {
          updated++;
          }

        updateSliceWith( sliceStats, taskStatus, lastFetch );
        }

      int retrieved = added + updated;

      // A page holding exactly one already-known task is taken as the end of the list. Otherwise
      // any non-empty page keeps paging and an empty page stops it.
      if( added == 0 && updated == 1 )
        continueIterating = false; // nothing was added, and we only checked the last
      else
        continueIterating = retrieved != 0;

      if( continueIterating )
        {
        // The iteration count advances only here, so it counts the pages after which paging
        // continued.
        AgentLogger.LOG.info( "iteration retrieved: {}, added {}, updated {} slices in iteration: {}, fetch limit: {}",
          retrieved, added, updated, ++iteration, fetchLimit );
        }
      }

    int total = sliceStatsMap.size();
    // This counts only slices that are new in this call: with 500 stored before and 1200 now,
    // added is 700. Remaining is the number of tasks the vertex reported that have not yet been
    // fetched.
    int added = total - startSize;
    int remaining = totalTaskCount - total;
    String duration = Util.formatDurationFromMillis( System.currentTimeMillis() - startTime );

    if( iteration == 0 && total == 0 ) // load didn't start, didn't fetch anything
      AgentLogger.LOG.info( "no slices stats available yet, expecting: {}", remaining );
    else
      AgentLogger.LOG.info( "added {} slices, in iterations: {}, with duration: {}, total fetched: {}, remaining: {}", added, iteration, duration, total, remaining );

    return sliceStatsMap;
    }

  private Iterator<TaskStatus> getTaskStatusIterator( TimelineClient timelineClient, String startTaskID )
    {
    try
      {
      String vertexID = retrieveVertexID( ( DAGClient ) timelineClient );

      if( vertexID == null )
        {
        AgentLogger.LOG.warn( "unable to get slice stats from timeline server, did not retrieve valid vertex id for vertex name: {}", vertex.getName() );
        return null;
        }

      // Up to fetchLimit task statuses of the vertex are requested, starting from startTaskID, or
      // from the beginning when it is null.
      return timelineClient.getVertexChildren( vertexID, fetchLimit, startTaskID );
      }
    catch ( IOException | CascadingException | TezException exception )
      {
      AgentLogger.LOG.warn( "unable to get slice stats from timeline server", exception );
      return null;
      }
    }

  private String retrieveVertexID( DAGClient dagClient )
    {
    // The vertex id is looked up once, keyed by the URL-encoded vertex name, and then cached; a
    // failed lookup leaves it null so the next call tries again.
    if( vertexID == null && dagClient instanceof TimelineClient )
      {
      try
        {
        vertexID = ( ( TimelineClient ) dagClient ).getVertexID( getID() );
        }
      catch ( IOException | CascadingException | TezException exception )
        {
        AgentLogger.LOG.warn( "unable to get vertex id", exception );
        }

      return vertexID;
      }
    else
      {
      return vertexID;
      }
    }

  private void updateSliceWith( HiveTezSliceStats sliceStats, TaskStatus taskStatus, long lastFetch )
    {
    // A null status leaves the slice untouched.
    if( taskStatus == null )
      return;

    sliceStats.setStatus( getStatusForTaskStatus( taskStatus.getStatus() ) );
    sliceStats.setSubmitTime( taskStatus.getScheduledTime() );
    sliceStats.setStartTime( taskStatus.getStartTime() );
    sliceStats.setFinishTime( taskStatus.getEndTime() );
    sliceStats.setDiagnostics( taskStatus.getDiagnostics() );
    sliceStats.setSuccessfulAttemptID( taskStatus.getSuccessfulAttemptID() );

    Map<String, Map<String, Long>> counters = taskStatus.getCounters();

    sliceStats.setCounters( counters );

    // The fetch time is recorded only when counters arrived, so it marks the last fetch that
    // actually delivered counters, even though setCounters also accepts a null map.
    if( counters != null )
      sliceStats.setLastFetch( lastFetch );
    }

  private CascadingStats.Status getStatusForTaskStatus( @Nullable String status )
    {
    // Null or empty status text maps to a null status.
    if( Util.isEmpty( status ) )
      return null;

    // Enum.valueOf throws IllegalArgumentException for a name that is not a TaskState. As examples
    // of the mapping, "KILLED" becomes STOPPED and "SCHEDULED" becomes SUBMITTED, and any state
    // not listed gives null.
    TaskState state = TaskState.valueOf( status );

    switch( state )
      {
      case NEW:
        return CascadingStats.Status.PENDING;
      case SCHEDULED:
        return CascadingStats.Status.SUBMITTED;
      case RUNNING:
        return CascadingStats.Status.RUNNING;
      case SUCCEEDED:
        return CascadingStats.Status.SUCCESSFUL;
      case FAILED:
        return CascadingStats.Status.FAILED;
      case KILLED:
        return CascadingStats.Status.STOPPED;
      }

    return null;
    }

  private VertexStatus updateProgress( DAGClient dagClient, Set<StatusGetOpts> statusGetOpts )
    {
    VertexStatus vertexStatus = null;

    try
      {
      // The caller passes null options, and only the total task count from the status's progress
      // is used.
      vertexStatus = dagClient.getVertexStatus( vertex.getName(), statusGetOpts );
      }
    catch ( IOException | TezException exception )
      {
      AgentLogger.LOG.warn( "unable to get vertex status for: {}", getID(), exception );
      }

    // When no status is obtained, totalTaskCount keeps its previous value.
    if( vertexStatus == null )
      return null;

    Progress progress = vertexStatus.getProgress();

    totalTaskCount = progress.getTotalTaskCount();

    return vertexStatus;
    }

  public String getID()
    {
    try
      {
      // The URL-encoded name is the key for the timeline vertex lookup, so "Map 1" becomes
      // "Map+1"; if encoding fails, the empty string is returned.
      return URLEncoder.encode( vertex.getName(), "UTF-8" );
      }
    catch ( UnsupportedEncodingException e )
      {
      AgentLogger.LOG.error( "unable to URL encode vertex name", e );
      return "";
      }
    }

  @Override
  public Enum getKind()
    {
    return this.kind;
    }
  }
