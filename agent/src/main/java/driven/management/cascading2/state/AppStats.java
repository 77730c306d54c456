/*
 * Represents a whole application as a CascadingStats node identified by a supplied app id rather
 * than its name. It stamps a last-updated time for heartbeat checks on each recordStats call and
 * merges finished flow diagnostics into one accumulated object. The pending time is taken from the
 * JVM start time when one is available. The node reports no counters, no children and no detail.
 */
package driven.management.cascading2.state;

import cascading.management.state.ClientState;
import cascading.stats.CascadingStats;
import cascading.util.ProcessLogger;

import driven.common.util.ReflectUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.util.HasHeartbeat;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collection;
import java.util.Collections;

public class AppStats extends CascadingStats implements HasHeartbeat {
  
  public static final String SLEEP_DELAY = "cascading.stats.completion.timeout";

  /**
   * Stays 0 until the first recordStats call.
   */
  private long lastUpdated;
  
  private String appId;
  /**
   * The finished flow stats of this application only.
   */
  private DiagnosticStats finishedChildStats = null;


  public AppStats( String appId, String appName, ClientState clientState ) {
    super( appName, clientState );
    this.appId = appId;

  }

  @Override
  public long lastUpdated() {
    return lastUpdated;
  }

  /**
   * Goes through recordStats so that a forced update also refreshes lastUpdated.
   */
  @Override
  public void forceUpdate() {
    recordStats();
  }
  
  public DiagnosticStats getFinishedFlowStats(){
    return this.finishedChildStats;
  }
  
  /**
   * The first object passed in is kept as the accumulator itself, so later calls add their values
   * into that same instance.
   */
  public synchronized void putFinishedFlowStats( DiagnosticStats finishedChild ){
    if(this.finishedChildStats==null )
      this.finishedChildStats=finishedChild;
    else
      this.finishedChildStats.addInto( finishedChild );
  }
  
  @Override
  public String getID() {
    return this.appId;
  }


  @Override
  protected void markPendingTime()
  {
  // use the JVM start time as the pending time when it is available
  long pendingTime = 0;

  RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();

  if( mxBean != null )
    {
    pendingTime = mxBean.getStartTime();
    DrivenLogger.LOG.debug( "setting pending time to jvm startup: {}", pendingTime );
    }

  // The field is set by reflection because the superclass setter is bypassed; a start time of 0
  // falls back to the inherited marking.
  if( pendingTime != 0 )
    ReflectUtil.setInstanceFieldIfExistsSafe( this, "pendingTime", pendingTime );
  else
    super.markPendingTime();
  }

  @Override
  public void recordStats() {
    // The timestamp is taken before the superclass records, so the heartbeat reflects the attempt
    // even if recording then throws.
    lastUpdated = System.currentTimeMillis();
    super.recordStats();
  }

  @Override
  public void recordInfo(){
    
  }

  /**
   * The app node keeps no counters of its own, so every counter query returns an empty collection
   * or zero.
   */
  @Override
  public Collection<String> getCounterGroups() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public Collection<String> getCounterGroupsMatching( String s )
  {
  return Collections.EMPTY_LIST;
  }

  @Override
  public Collection<String> getCountersFor( String s )
  {
  return Collections.EMPTY_LIST;
  }

  @Override
  public long getCounterValue( Enum en ) {
    return 0;
  }

  @Override
  public long getCounterValue( String group, String counter ) {
    return 0;
  }

  @Override
  public void captureDetail() {
  }

  /**
   * No child stats are exposed; finished flows are reached through getFinishedFlowStats instead.
   */
  @Override
  public Collection getChildren() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public String toString() {
    return "App{" + getStatsString() + '}';
  }
  
  protected ProcessLogger getProcessLogger() {
    throw new AbstractMethodError();
  }
}
