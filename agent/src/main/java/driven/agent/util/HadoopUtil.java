/*
 * Reads job details from the current Hive session and from Hadoop: the tracking URL of a MapReduce
 * job, the run statistics of a Hive task, and counters flattened into nested maps. Run statistics
 * are found by calling, through reflection, whichever session accessor is present.
 */
package driven.agent.util;

import cascading.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.MapRedStats;
import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapreduce.Counter;

public class HadoopUtil
  {
  /**
   * Returns null for an empty id, for a job the cluster doesn't know, or on any IOException. The
   * client is closed in finally even when the lookup fails.
   */
  public static String getTrackingURL( String mapRedClientId )
    {
    if( StringUtil.isEmpty( mapRedClientId ) )
      return null;

    try
      {
      JobClient client = new JobClient( SessionState.get().getConf() );

      try
        {
        //noinspection deprecation
        RunningJob job = client.getJob( JobID.forName( mapRedClientId ) );

        // job is unknown to the cluster
        if( job == null )
          return null;

        return job.getTrackingURL();
        }
      finally
        {
        client.close();
        }
      }
    catch( IOException exception )
      {
      return null;
      }
    }

  /**
   * First tries getMapRedStats, a map keyed by task id. If that call does not yield a map, it
   * takes the last entry of getLastMapRedStatsList, without regard to the task. Returns null when
   * neither works or the list is empty.
   */
  public static MapRedStats getCurrentMapRedStats( Task<?> task )
    {
    SessionState sessionState = SessionState.get();

    Object results = Util.invokeInstanceMethodSafe( sessionState, "getMapRedStats", new Object[]{}, new Class[]{} );

    if( results instanceof Map )
      return ( (Map<String, MapRedStats>) results ).get( task.getId() );

    results = Util.invokeInstanceMethodSafe( sessionState, "getLastMapRedStatsList", new Object[]{}, new Class[]{} );

    if( results instanceof List )
      {
      List<MapRedStats> list = (List) results;

      if( !list.isEmpty() )
        return list.get( list.size() - 1 );
      }

    return null;
    }

  /**
   * Maps group name to counter name to value. Groups keep the order the counters report them in,
   * while counters within a group are unordered. Null counters give an empty map.
   */
  public static Map<String, Map<String, Long>> hadoopCountersAsMap( Counters counters )
    {
    Map<String, Map<String, Long>> outerMap = new LinkedHashMap<String, Map<String, Long>>();

    if( counters == null )
      return outerMap;

    for( String groupName : counters.getGroupNames() ) // doing this safely across hadoop versions
      {
      Map<String, Long> countersMap = new HashMap<String, Long>();

      Counters.Group counterGroup = counters.getGroup( groupName );

      for( Counter counter : counterGroup )
        countersMap.put( counter.getName(), counter.getValue() );

      outerMap.put( groupName, countersMap );
      }

    return outerMap;
    }
  }
