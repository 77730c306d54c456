/*
 * Describes one Cascading 3 FlowNode, taking its ID and name from the node and its flow, config,
 * tags and stats from the node's FlowStep. Source, sink and trap taps are turned into TapsInfo
 * through the InfoFactory, each tagged with this node's ID, ProcessType.step and the flow's tags.
 * Slice details come from the step's stats, locating this node's child stats by node ID and
 * creating one FlowSliceInfo per slice. Optional node data is read reflectively or guarded,
 * yielding empty maps when absent.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowNode;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.common.util.ReflectUtil;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapsInfo;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Cascading3FlowNodeInfo extends FlowNodeInfo<FlowNode>
  {
  public Cascading3FlowNodeInfo( InfoFactory infoFactory, String appID, FlowNode flowNode, String kind )
    {
    // The step is taken from the node, so the node must already belong to a step.
    super( infoFactory, appID, flowNode.getFlowStep(), flowNode );

    this.kind = kind;
    }

  @Override
  public String getID()
    {
    return getFlowNode().getID();
    }

  @Override
  public String getName()
    {
    return getFlowNode().getName();
    }

  @Override
  public String getFlowID()
    {
    return getFlowStep().getFlow().getID();
    }

  @Override
  public String getProcessID()
    {
    // Nodes carry no process ID here; callers identify them by getID.
    return null;
    }

  @Override
  public TapsInfo getSourceTapInfo()
    {
    return getInfoFactory().createTapsInfo( getConfig(), getFlowNode().getSourceTaps(), TapKind.SOURCE, getID(), ProcessType.step, getFlowStep().getFlow().getTags(), getAppID() );
    }

  @Override
  public TapsInfo getSinkTapInfo()
    {
    return getInfoFactory().createTapsInfo( getConfig(), getFlowNode().getSinkTaps(), TapKind.SINK, getID(), ProcessType.step, getFlowStep().getFlow().getTags(), getAppID() );
    }

  @Override
  public TapsInfo getTrapTapInfo()
    {
    // The raw cast lets the trap collection pass the factory's parameter type.
    return getInfoFactory().createTapsInfo( getConfig(), (Collection) getFlowNode().getTraps(), TapKind.TRAP, getID(), ProcessType.step, getFlowStep().getFlow().getTags(), getAppID() );
    }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfoFromStats( FlowStepStats flowStepStats )
    {
    // Null stats or a step with no node stats yields an empty set, not an empty list.
    if( flowStepStats == null )
      return Collections.emptySet();

    List<FlowNodeStats> flowNodeStatsList = flowStepStats.getFlowNodeStats();

    if( flowNodeStatsList == null || flowNodeStatsList.isEmpty() )
      return Collections.emptySet();

    // The step's child stats are matched by this node's ID; no match gives an empty list.
    FlowNodeStats flowNodeStats = (FlowNodeStats) flowStepStats.getChildWith( getID() );

    List<FlowSliceInfo> results = new ArrayList<FlowSliceInfo>();

    if( flowNodeStats != null )
      {
      for( FlowSliceStats flowSliceStats : flowNodeStats.getChildren() )
        results.add( getInfoFactory().createFlowSliceInfo( flowStepStats.getFlowStep(), flowNodeStats.getFlowNode(), flowSliceStats, flowSliceStats.getID(), getAppID() ) );
      }

    return results;
    }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfo()
    {
    if( getFlowStep() == null )
      return Collections.emptySet();

    return getChildSliceInfoFromStats( (FlowStepStats) getFlowStep().getFlowStepStats() );
    }

  @Override
  public Object getConfig()
    {
    return getFlowStep().getConfig();
    }

  public FlowNode getFlowNode()
    {
    return flowNode;
    }

  public TapInfo getTapInfo( Tap tap )
    {
    // The tap's kind is unknown here, so NOKIND is passed together with this node's ID and
    // step-level process type.
    return getInfoFactory().createTapInfo( getAppID(), null, tap, getConfig(), TapKind.NOKIND, getID(), ProcessType.step, getFlowStep().getFlow().getTags() );
    }

  public Cascading3NodeElementGraphInfo getElementGraphInfo()
    {
    return new Cascading3NodeElementGraphInfo( this );
    }

  public Map<String, String> getProcessAnnotations()
    {
    // A null node yields the raw empty map.
    return getFlowNode() != null ? getFlowNode().getProcessAnnotations() : Collections.EMPTY_MAP;
    }

  public Map<String, String> getFlowNodeDescriptor()
    {
    // Invoked reflectively only if the node has the method; a missing method or null result
    // becomes an empty map.
    Map<String, String> descriptor = (Map<String, String>) ReflectUtil.invokeInstanceMethodIfExists( flowNode, "getFlowNodeDescriptor" );

    if( descriptor == null )
      descriptor = Collections.emptyMap();

    return descriptor;
    }
  }
