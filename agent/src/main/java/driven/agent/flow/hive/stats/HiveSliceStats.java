/*
 * Holds the counters shared by Hive's MapReduce and Tez slices and answers the ProvidesCounters
 * lookups from them. It also builds the single-entry attempt map both kinds use for a finished
 * task. Subclasses fill the counters; until then the map is empty.
 */
package driven.agent.flow.hive.stats;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import cascading.stats.CascadingStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.ProvidesCounters;

/**
 * A Hive task's slice with the counters it last reported: group to counter to value.
 */
public abstract class HiveSliceStats<K extends Enum> extends FlowSliceStats<K> implements ProvidesCounters
  {
  /**
   * Starts empty; both subclasses replace it only with a non-null map.
   */
  protected Map<String, Map<String, Long>> counters = Collections.emptyMap();

  /**
   * The one successful attempt of a finished task.
   */
  protected Map<Integer, FlowSliceAttempt> successfulAttempt( final int eventId, final String processStatus )
    {
    Map<Integer, FlowSliceAttempt> attempts = new LinkedHashMap<Integer, FlowSliceAttempt>();
    attempts.put( eventId, new FlowSliceAttempt()
      {
      @Override
      public int getEventId()
        {
        return eventId;
        }

      @Override
      public long getProcessDuration()
        {
        // Computed on every call from the slice's current times, not fixed when the attempt was
        // built.
        return getProcessFinishTime() - getProcessStartTime();
        }

      @Override
      public String getProcessStatus()
        {
        return processStatus;
        }

      @Override
      public CascadingStats.Status getStatus()
        {
        return CascadingStats.Status.SUCCESSFUL;
        }

      @Override
      public String getStatusURL()
        {
        return null;
        }
      } );

    return attempts;
    }

  @Override
  public Collection<String> getCounterGroups()
    {
    return counters.keySet();
    }

  @Override
  public Collection<String> getCountersFor( String group )
    {
    Map<String, Long> values = counters.get( group );

    // An unknown group gives an empty set, not null.
    return values == null ? Collections.<String>emptySet() : values.keySet();
    }

  @Override
  public long getCounterValue( String group, String counter )
    {
    Map<String, Long> values = counters.get( group );
    Long value = values == null ? null : values.get( counter );

    // A missing group or counter reads as 0, the same as a real zero.
    return value == null ? 0 : value;
    }
  }
