/*
 * Adapts a Cascading 3 flow step to the agent's step info model, reporting its process ID, status
 * URL, taps, annotations, child nodes and child slices. Step stats are resolved lazily by
 * getStats, which asks the step's running job first and falls back to the step itself, caching the
 * result once it is non-null. Accessors built on getStats return null or an empty collection while
 * no stats exist. getChildNodeInfo reads stats straight from the step instead, while
 * getChildSliceInfo requests attempt-level detail and then turns every node's slice stats into
 * slice info through the info factory.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.FlowStepJob;
import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.common.util.URLUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Cascading3FlowStepInfo extends FlowStepInfo
  {
  // fetched lazily by getStats() and cached once available
  private FlowStepStats stepStats;

  public Cascading3FlowStepInfo( InfoFactory infoFactory, String appId, FlowStep flowStep )
    {
    super( infoFactory, appId, flowStep );
    }

  /**
   * A null result is never cached, so each later call retries the lookup until some source yields
   * stats.
   */
  protected FlowStepStats getStats()
    {
    if( stepStats != null )
      return stepStats;

    // The cast requires the step to be a BaseFlowStep; a job's stats are preferred over the step's
    // own when a job exists.
    FlowStepJob flowStepJob = ( (BaseFlowStep) flowStep ).getFlowStepJob();

    if( flowStepJob != null )
      stepStats = flowStepJob.getStepStats();
    else
      {
      try
        {
        stepStats = flowStep.getFlowStepStats();
        }
      catch( NullPointerException exception )
        {
        // some step implementations throw an NPE here; treat as no stats available
        DrivenLogger.LOG.debug( "{} threw NPE on getFlowStepStats()", flowStep.getClass().getSimpleName(), exception );
        return null;
        }
      }
    return stepStats;
    }

  public FlowStep getFlowStep()
    {
    return flowStep;
    }

  @Override
  public String getProcessID()
    {
    // The second getStats call returns the value cached by the first when stats were found.
    if( getStats() == null )
      return null;
    else
      return getStats().getProcessStepID();
    }
	
	@Override
	protected Collection<Tap> getSourceTaps()
    {
		return flowStep.getSourceTaps();
	}
	
	@Override
	protected Collection<Tap> getSinkTaps()
    {
		return flowStep.getSinkTaps();
	}

  @Override
  public Collection<FlowNodeInfo> getChildNodeInfo()
    {
    // Stats come directly from the step here, bypassing the cached value and the job lookup in
    // getStats.
    FlowStepStats stepStats = flowStep.getFlowStepStats();

    if( stepStats == null )
      return Collections.emptyList();

    List<FlowNodeStats> nodeStats = stepStats.getFlowNodeStats();
    List<FlowNodeInfo> results = new ArrayList<FlowNodeInfo>();

    for( FlowNodeStats flowNodeStats : nodeStats )
      {
      // A null kind is passed because the factory derives the node kind from the node's stats.
      FlowNodeInfo flowNodeInfo = getInfoFactory().createFlowNodeInfo( appId, flowStep, null, flowNodeStats.getFlowNode() );
      results.add( flowNodeInfo );
      }

    return results;
    }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfoFromStats( FlowStepStats inputStats )
    {
    List<FlowNodeStats> nodeStatsList = inputStats.getFlowNodeStats();

    // With no nodes an empty set is returned; otherwise every slice of every node is collected in
    // node order.
    if( nodeStatsList.isEmpty() )
      return Collections.emptySet();

    List<FlowSliceInfo> results = new ArrayList<FlowSliceInfo>();

    for( FlowNodeStats flowNodeStats : nodeStatsList )
      {
      Collection<FlowSliceStats> children = flowNodeStats.getChildren();

      for( FlowSliceStats child : children )
        results.add( getInfoFactory().createFlowSliceInfo( flowStep, flowNodeStats.getFlowNode(), child, child.getID(), appId ) );
      }

    return results;
    }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfo()
    {
    FlowStepStats stepStats = getStats();

    if( stepStats == null )
      return Collections.emptySet();

    // Attempt-level detail is requested before the node stats' slice children are read below.
    stepStats.captureDetail( CascadingStats.Type.ATTEMPT );

    return getChildSliceInfoFromStats( stepStats );
    }

  @Override
  public String getStatusURL()
    {
    FlowStepStats stepStats = getStats();

    if( stepStats == null )
      return null;

    // The raw process status URL is passed through URLUtil.fixMissingHttpProtocol before being
    // returned.
    return URLUtil.fixMissingHttpProtocol( stepStats.getProcessStatusURL() );
    }

  public Map<String, String> getProcessAnnotations()
    {
    // A null step yields an empty map rather than null.
    return getFlowStep() != null ? getFlowStep().getProcessAnnotations() : Collections.EMPTY_MAP;
    }
  }
