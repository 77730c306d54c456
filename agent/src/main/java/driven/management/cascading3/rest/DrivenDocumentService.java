package driven.management.cascading3.rest;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStats;

import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.cascading.info.AppInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading3.info.Cascading3InfoFactory;
import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.cascading3.state.AppStats;
import driven.management.json.JsonSerialization;
import driven.management.state.HeartbeatTimer;

/**
 * The document service Cascading 3 loads. The host hands it flows, steps and their stats: flows
 * and steps become Info documents through the Cascading3InfoFactory, with the app's Info and each
 * node's and slice's as they appear, and the stats are sent as they are, with the slices of each
 * node. One AppStats follows the app's flows and takes its final status from them.
 */
public class DrivenDocumentService extends driven.management.rest.DrivenDocumentService
  {
  private final Cascading3InfoFactory infoFactory = new Cascading3InfoFactory();
  /** ids of the app, node and slice Info documents already sent */
  private final Set<String> recorded = Collections.newSetFromMap( new ConcurrentHashMap<String, Boolean>() );
  private volatile AppStats appStats;

  public DrivenDocumentService()
    {
    DrivenLogger.LOG.debug( "loading Cascading 3 services" );
    }

  @Override
  protected JsonSerialization createSerialization()
    {
    return new Cascading3JsonSerialization( protocolConfigProvider, false );
    }

  /**
   * Left to the shutdown hook, as for Cascading 2, so documents put late still go out.
   */
  @Override
  public synchronized void stopService()
    {
    }

  @Override
  protected long findIndexableStatusTimeInternal( Object object )
    {
    if( !( object instanceof FlowSliceStats ) )
      return 0;

    FlowSliceStats sliceStats = (FlowSliceStats) object;

    return Math.max( sliceStats.getProcessStartTime(), sliceStats.getProcessFinishTime() );
    }

  @Override
  public void put( String key, Object object )
    {
    try
      {
      if( object instanceof Flow )
        recordFlow( (Flow) object );
      else if( object instanceof FlowStep )
        recordStep( (FlowStep) object );
      else if( object instanceof FlowStats )
        recordFlowStats( key, (FlowStats) object );
      else
        super.put( key, object );

      if( object instanceof FlowNodeStats )
        recordNodeChildren( (FlowNodeStats) object );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      DrivenLogger.LOG.warn( "failed to record: {}", key, throwable );
      }
    }

  private void recordFlow( Flow flow )
    {
    FlowInfo flowInfo = infoFactory.createFlowInfo( flow );
    AppInfo appInfo = flowInfo.getAppInfo();

    if( recorded.add( appInfo.getID() ) )
      super.put( appInfo.getID(), appInfo );

    getOrCreateAppStats( appInfo );

    super.put( flowInfo.getID(), flowInfo );
    }

  private void recordStep( FlowStep flowStep )
    {
    FlowStepInfo stepInfo = infoFactory.createStepInfo( getAppID(), flowStep );

    super.put( stepInfo.getID(), stepInfo );

    for( FlowNodeInfo nodeInfo : stepInfo.getChildNodeInfo() )
      {
      if( recorded.add( nodeInfo.getID() ) )
        super.put( nodeInfo.getID(), nodeInfo );
      }
    }

  private void recordNodeChildren( FlowNodeStats nodeStats )
    {
    FlowNode flowNode = nodeStats.getFlowNode();

    for( FlowSliceStats sliceStats : nodeStats.getChildren() )
      {
      if( recorded.add( sliceStats.getID() ) )
        {
        FlowSliceInfo sliceInfo = infoFactory.createFlowSliceInfo( flowNode.getFlowStep(), flowNode, sliceStats, sliceStats.getID(), getAppID() );
        super.put( sliceInfo.getID(), sliceInfo );
        }

      super.put( sliceStats.getID(), sliceStats );
      }
    }

  /**
   * The app is running while a flow is, and ends with the last flow: failed when any flow failed.
   */
  private void recordFlowStats( String key, FlowStats flowStats )
    {
    AppStats app = appStats;

    if( app != null )
      {
      synchronized( app )
        {
        app.addFlowStats( flowStats );

        if( app.isPending() && !flowStats.isPending() )
          app.markStartedThenRunning();

        if( app.isEngaged() && allFinished( app ) )
          {
          FlowStats failed = findFailed( app );

          if( failed == null )
            app.markSuccessful();
          else
            app.markFailed( failed.getThrowable() );
          }
        }
      }

    super.put( key, flowStats );
    }

  private static boolean allFinished( AppStats app )
    {
    for( FlowStats child : app.getChildren() )
      {
      if( !child.isFinished() )
        return false;
      }

    return true;
    }

  private static FlowStats findFailed( AppStats app )
    {
    for( FlowStats child : app.getChildren() )
      {
      if( child.isFailed() )
        return child;
      }

    return null;
    }

  private synchronized void getOrCreateAppStats( AppInfo appInfo )
    {
    if( appStats != null )
      return;

    appStats = new AppStats( appInfo.getID(), appInfo.getName(), this );
    infoFactory.setAppStats( appStats );
    HeartbeatTimer.register( appStats );
    appStats.markPending();
    }

  private String getAppID()
    {
    return appStats == null ? null : appStats.getID();
    }
  }
