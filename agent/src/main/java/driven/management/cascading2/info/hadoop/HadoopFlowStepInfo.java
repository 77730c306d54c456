/*
 * Reports a Hadoop flow step's runtime details (job id, status URL, mapper and reducer nodes, and
 * per-task slices) from the HadoopStepStats held by the step's FlowStepJob. getStats keeps the
 * stats in a field once found, and getProcessID, getChildSliceInfo and getStatusURL read through
 * it, giving null or an empty set while no job exists. Slices are built one per task entry through
 * the InfoFactory, while nodes come from the JobConf's reduce task count, not from stats.
 */
package driven.management.cascading2.info.hadoop;

import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.FlowStepJob;
import cascading.stats.FlowStepStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;
import cascading.tap.Tap;

import driven.common.util.URLUtil;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading2.info.Cascading2FlowStepInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.mapred.JobConf;

public class HadoopFlowStepInfo extends Cascading2FlowStepInfo
  {
  /**
   * Set only once a job is found; while it stays null, each getStats call looks the job up again.
   */
  private HadoopStepStats stepStats;

  public HadoopFlowStepInfo( InfoFactory infoFactory, String appId, FlowStep flowStep )
    {
    super( infoFactory, appId, flowStep );
    }

  protected HadoopStepStats getStats()
    {
    if( stepStats != null )
      return stepStats;

    // FlowStep just uses a FlowStepJob, even for HadoopFlow
    FlowStepJob flowStepJob = ( (BaseFlowStep) flowStep ).getFlowStepJob( null, null );

    if( flowStepJob == null )
      return null;

    // The cast assumes a Hadoop step; stats of any other type throw ClassCastException here.
    stepStats = (HadoopStepStats) flowStepJob.getStepStats();

    return stepStats;
    }

  @Override
  public String getProcessID()
    {
    if( getStats() == null )
      return null;

    // The second getStats call returns the cached field rather than repeating the lookup.
    return getStats().getJobID();
    }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfoFromStats( FlowStepStats inputStats )
    {
    HadoopStepStats stepStats = (HadoopStepStats) inputStats;
    Map<String, HadoopSliceStats> taskStats = stepStats.getTaskStats();

    // A step with no task stats yet yields an immutable empty set, not a new list.
    if( taskStats.isEmpty() )
      return Collections.emptySet();

    List<FlowSliceInfo> results = new ArrayList<FlowSliceInfo>( taskStats.size() );

    Set<Map.Entry<String, HadoopSliceStats>> taskEntries = taskStats.entrySet();

    for( Map.Entry<String, HadoopSliceStats> entry : taskEntries )
      {
      String sliceID = entry.getKey();
      HadoopSliceStats sliceStats = entry.getValue();

      // Each task map entry becomes one slice whose id is the map key; no node is passed, so
      // slices are not tied to a mapper or reducer node here.
      FlowSliceInfo flowSliceInfo = getInfoFactory().createFlowSliceInfo( flowStep, null, sliceStats, sliceID, appId );

      results.add( flowSliceInfo );
      }

    return results;
    }

  @Override
  public Collection<FlowNodeInfo> getChildNodeInfo()
    {
    Set<FlowNodeInfo> results = new LinkedHashSet<FlowNodeInfo>();

    FlowNodeInfo mapperNode = getInfoFactory().createFlowNodeInfo( getAppId(), flowStep, HadoopSliceStats.Kind.MAPPER.name(), null );
    results.add( mapperNode );

    // A map-only job (0 reducers) gets just the mapper node, while a job with reducers gets mapper
    // then reducer, in the order the LinkedHashSet keeps.
    if( ( (JobConf) getConfig() ).getNumReduceTasks() == 0 )
      return results;

    FlowNodeInfo reducerNode = getInfoFactory().createFlowNodeInfo( getAppId(), flowStep, HadoopSliceStats.Kind.REDUCER.name(), null );
    results.add( reducerNode );

    return results;
    }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfo()
    {
    HadoopStepStats stepStats = getStats();

    if( stepStats == null )
      return Collections.emptySet();

    // Detail is captured before reading, so getTaskStats has task entries for
    // getChildSliceInfoFromStats to turn into slices.
    stepStats.captureDetail( false );

    return getChildSliceInfoFromStats( stepStats );
    }

  @Override
  public String getStatusURL()
    {
    HadoopStepStats stepStats = getStats();

    if( stepStats == null )
      return null;

    return URLUtil.fixMissingHttpProtocol( stepStats.getStatusURL() );
    }

  protected Collection<Tap> getSources()
    {
    return flowStep.getSources();
    }

  protected Collection<Tap> getSinks()
    {
    return flowStep.getSinks();
    }
  }
