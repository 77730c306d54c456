package driven.management.cascading3.state;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.management.DocumentService;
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
import driven.management.state.HeartbeatTimer;

/**
 * What a Cascading 3 host hands a document service, turned into documents: flows and steps become
 * Info documents through the Cascading3InfoFactory, with the app's Info and each node's and
 * slice's as they appear; stats go as they are, each node's with its slices'. One AppStats follows
 * the app's flows and takes its final status from them. The documents are put to the service.
 */
public class Cascading3Documents
  {
  private final DocumentService documentService;
  private final Cascading3InfoFactory infoFactory = new Cascading3InfoFactory();
  /** ids of the app, node and slice Info documents already put */
  private final Set<String> recorded = Collections.newSetFromMap( new ConcurrentHashMap<String, Boolean>() );
  /**
   * Set once, by the first flow recorded.
   */
  private volatile AppStats appStats;

  public Cascading3Documents( DocumentService documentService )
    {
    this.documentService = documentService;
    }

  /**
   * Returns true when the object was put as the documents made of it; false leaves the object to
   * be put as it is.
   */
  public boolean record( String key, Object object )
    {
    try
      {
      if( object instanceof Flow )
        recordFlow( (Flow) object );
      else if( object instanceof FlowStep )
        recordStep( (FlowStep) object );
      else if( object instanceof FlowStats )
        updateAppStats( (FlowStats) object );
      else if( object instanceof FlowNodeStats )
        recordNode( (FlowNodeStats) object );

      // Only flows and steps are fully replaced. Flow stats and node stats return false, so the
      // caller still puts them as they are.
      return object instanceof Flow || object instanceof FlowStep;
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      DrivenLogger.LOG.warn( "failed to record: {}", key, throwable );
      // True even on failure, so the caller does not put the object either; the failure is only
      // logged.
      return true;
      }
    }

  private void recordFlow( Flow flow )
    {
    FlowInfo flowInfo = infoFactory.createFlowInfo( flow );
    AppInfo appInfo = flowInfo.getAppInfo();

    // add is false for a known id, so the app Info is put once however many flows share it.
    if( recorded.add( appInfo.getID() ) )
      documentService.put( appInfo.getID(), appInfo );

    // Created on the first flow only; later stats need it to exist.
    getOrCreateAppStats( appInfo );

    documentService.put( flowInfo.getID(), flowInfo );
    }

  private void recordStep( FlowStep flowStep )
    {
    // The app id is null when no flow has been recorded yet.
    FlowStepInfo stepInfo = infoFactory.createStepInfo( getAppID(), flowStep );

    documentService.put( stepInfo.getID(), stepInfo );

    for( FlowNodeInfo nodeInfo : stepInfo.getChildNodeInfo() )
      {
      // A node's Info is put once, even when its step is recorded again.
      if( recorded.add( nodeInfo.getID() ) )
        documentService.put( nodeInfo.getID(), nodeInfo );
      }
    }

  /**
   * A node's Info, once, for nodes made after their step was recorded, and its slices.
   */
  private void recordNode( FlowNodeStats nodeStats )
    {
    FlowNode flowNode = nodeStats.getFlowNode();

    // The contains test avoids building Info for a known node. The add below still keeps two
    // racing callers from both putting it.
    if( !recorded.contains( flowNode.getID() ) )
      {
      FlowNodeInfo nodeInfo = infoFactory.createFlowNodeInfo( getAppID(), flowNode.getFlowStep(), null, flowNode );

      if( recorded.add( nodeInfo.getID() ) )
        documentService.put( nodeInfo.getID(), nodeInfo );
      }

    for( FlowSliceStats sliceStats : nodeStats.getChildren() )
      {
      // A slice's Info is put once; its stats are put on every call.
      if( recorded.add( sliceStats.getID() ) )
        {
        FlowSliceInfo sliceInfo = infoFactory.createFlowSliceInfo( flowNode.getFlowStep(), flowNode, sliceStats, sliceStats.getID(), getAppID() );
        documentService.put( sliceInfo.getID(), sliceInfo );
        }

      documentService.put( sliceStats.getID(), sliceStats );
      }
    }

  /**
   * The app is running while a flow is, and ends with the last flow: failed when any flow failed.
   */
  private void updateAppStats( FlowStats flowStats )
    {
    // Read once from the volatile field. Flow stats that arrive before any flow are dropped.
    AppStats app = appStats;

    if( app == null )
      return;

    // The same lock as the app's synchronized methods, so the children and the status change
    // agree.
    synchronized( app )
      {
      app.addFlowStats( flowStats );

      // The first flow to leave pending starts the app.
      if( app.isPending() && !flowStats.isPending() )
        app.markStartedThenRunning();

      // A pending app is never marked finished here, even when all its flows are.
      if( app.isEngaged() && allFinished( app ) )
        {
        // The first failed flow in the order added gives the app's throwable.
        FlowStats failed = findFailed( app );

        if( failed == null )
          app.markSuccessful();
        else
          app.markFailed( failed.getThrowable() );
        }
      }
    }

  private static boolean allFinished( AppStats app )
    {
    for( FlowStats child : app.getChildren() )
      {
      if( !child.isFinished() )
        return false;
      }

    // True for no children too, but updateAppStats adds one before asking.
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

  /**
   * Synchronized, so two first flows arriving together create one AppStats.
   */
  private synchronized void getOrCreateAppStats( AppInfo appInfo )
    {
    if( appStats != null )
      return;

    appStats = new AppStats( appInfo.getID(), appInfo.getName(), documentService );
    infoFactory.setAppStats( appStats );
    HeartbeatTimer.register( appStats );
    appStats.markPending();
    }

  private String getAppID()
    {
    return appStats == null ? null : appStats.getID();
    }
  }
