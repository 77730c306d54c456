/*
 * Sweeps task start and finish times in time order to find the peak number of tasks running at
 * once, their peak summed memory, and the time-weighted average running count. Callers add tasks
 * with addTaskStats, and the first getter call runs onDone, which drains both priority queues.
 * After that the results stay fixed, so tasks added later are not counted.
 */
package driven.management.json.stats;

import java.util.PriorityQueue;

public class QueueStatsAnalyzer
  {

  /**
   * Compares on time only, so each queue yields its earliest event first. The data carries the
   * task's memory.
   */
  class EventStats implements Comparable<EventStats>
    {
    protected Long eventMillis;
    protected Long eventData;

    protected EventStats( Long eventMillis, Long eventData )
      {
      // A null time or memory becomes -1. For memory, the -1 added at start and subtracted at
      // finish cancel out.
      this.eventMillis = eventMillis != null ? eventMillis : -1;
      this.eventData = eventData != null ? eventData : -1;
      }

    @Override
    public int compareTo( EventStats eventStats )
      {
      return eventMillis.compareTo( eventStats.eventMillis );
      }
    }

  PriorityQueue<EventStats> startEvents = new PriorityQueue<EventStats>();
  PriorityQueue<EventStats> endEvents = new PriorityQueue<EventStats>();
  /**
   * Taken once, at construction, and used as the finish of any task reported with finishTime 0.
   */
  long nowMillis = System.currentTimeMillis();
  long maxFinishTime = -1;

  public void addTaskStats( long startTime, long finishTime, Long maxMemoryUsage )
    {
    startEvents.add( new EventStats( startTime, maxMemoryUsage ) );
    if( finishTime == 0 )
      finishTime = nowMillis;
    endEvents.add( new EventStats( finishTime, maxMemoryUsage ) );
    if( maxFinishTime < finishTime )
      maxFinishTime = finishTime;
    }

  long maxMemoryUsage = -1;
  long maxExecTaskCount = -1;
  /**
   * MAX_VALUE is the "not computed yet" marker checked by the getters; the peak memory may stay -1
   * once computed, when no task reports its memory.
   */
  double avgTaskQueueCount = Double.MAX_VALUE;

  /**
   * With no tasks, all three results become zero, which also clears the "not computed" markers.
   */
  void onDone()
    {
    if( startEvents.size() == 0 )
      {
      avgTaskQueueCount = 0.0;
      maxMemoryUsage = 0;
      maxExecTaskCount = 0;
      return;
      }
    long calcMemoryUsage = 0;
    long calcExecTaskCount = 0;
    long calcTaskCountIntegral = 0;
    long prevEventTicks = startEvents.element().eventMillis;
    // Example: tasks 0..10 and 5..10 give an integral of 5*1 + 5*2 = 15 over 10, an average of
    // 1.5. A zero span gives an average of zero.
    long totalDurationTicks = maxFinishTime - startEvents.element().eventMillis;
    // Before each event, the elapsed time times the current running count is added to the
    // integral. For example, 5 ms at 2 running tasks adds 10.
    while( startEvents.size() > 0 && endEvents.size() > 0 )
      {
      if( startEvents.element().eventMillis < endEvents.element().eventMillis )
        {
        calcTaskCountIntegral += ( startEvents.element().eventMillis - prevEventTicks ) * calcExecTaskCount;
        prevEventTicks = startEvents.element().eventMillis;
        calcMemoryUsage += startEvents.poll().eventData;
        calcExecTaskCount++;
        }
      else if( startEvents.element().eventMillis.equals( endEvents.element().eventMillis ) )
        {
        calcTaskCountIntegral += ( startEvents.element().eventMillis - prevEventTicks ) * calcExecTaskCount;
        prevEventTicks = startEvents.element().eventMillis;
        calcMemoryUsage += startEvents.poll().eventData;
        calcMemoryUsage -= endEvents.poll().eventData;
        }
      else
        {
        calcTaskCountIntegral += ( endEvents.element().eventMillis - prevEventTicks ) * calcExecTaskCount;
        prevEventTicks = endEvents.element().eventMillis;
        calcMemoryUsage -= endEvents.poll().eventData;
        calcExecTaskCount--;
        }
      if( calcMemoryUsage > maxMemoryUsage )
        maxMemoryUsage = calcMemoryUsage;
      if( calcExecTaskCount > maxExecTaskCount )
        maxExecTaskCount = calcExecTaskCount;
      }
    // Ends left over after the last start still cover time during which tasks were running, so
    // they keep adding to the integral.
    while( endEvents.size() > 0 )
      {
      calcTaskCountIntegral += ( endEvents.element().eventMillis - prevEventTicks ) * calcExecTaskCount;
      prevEventTicks = endEvents.poll().eventMillis;
      calcExecTaskCount--;
      }
    avgTaskQueueCount = totalDurationTicks == 0 ? 0.0 : (double) calcTaskCountIntegral / totalDurationTicks;
    }

  public double getAvgTaskQueueCount()
    {
    // Any getter can trigger the single onDone pass. The first two check the average's marker,
    // while the third checks the count's -1.
    if( avgTaskQueueCount == Double.MAX_VALUE )
      onDone();
    return avgTaskQueueCount;
    }

  public long getMaxMemoryUsage()
    {
    if( avgTaskQueueCount == Double.MAX_VALUE )
      onDone();
    return maxMemoryUsage;
    }

  public long getMaxExecTaskCount()
    {
    if( maxExecTaskCount == -1 )
      onDone();
    return maxExecTaskCount;
    }
  }
