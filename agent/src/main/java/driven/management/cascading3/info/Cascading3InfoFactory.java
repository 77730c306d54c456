/*
 * Creates the Cascading 3 info objects for flows, steps, nodes, taps and slices. Node info takes
 * its kind from the step's stats for that node's ID. Tap info is chosen by the tap's class, with
 * Hfs and file tap variants loaded by class name through ReflectUtil and anything else falling
 * back to the base TapInfo. Every tap info is built before it is returned. Slice info is assembled
 * from the flow, step and node IDs plus fields of the slice stats.
 */
package driven.management.cascading3.info;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.common.util.ReflectUtil;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

public class Cascading3InfoFactory extends InfoFactory
  {
  @Override
  public FlowInfo createFlowInfo( Flow flow )
    {
    return new Cascading3FlowInfo( this, flow );
    }

  @Override
  public FlowStepInfo createStepInfo( String appID, FlowStep flowStep )
    {
    return new Cascading3FlowStepInfo( this, appID, flowStep );
    }

  @Override
  public FlowNodeInfo createFlowNodeInfo( String appID, FlowStep flowStep, String kind, Object nodeObject )
    {
    // The node object must be a FlowNode, or the cast fails.
    FlowNode flowNode = (FlowNode) nodeObject;

    // the node kind is taken from the node's stats within its step
    FlowStepStats flowStepStats = flowStep.getFlowStepStats();
    // The step must already have stats holding an entry for this node ID, since both lookups are
    // dereferenced without null checks.
    FlowNodeStats flowNodeStats = flowStepStats.getChildWith( flowNode.getID() );

    return new Cascading3FlowNodeInfo( this, appID, flowNode, flowNodeStats.getKind() );
    }

  @Override
  public TapInfo createTapInfo( String appId, String name, Tap child, Object conf, TapKind kind, String parentId, ProcessType parentType, String tags )
    {
    TapInfoParam tapInfoParam = new TapInfoParam( this, conf, child, kind, parentId, parentType, tags, name, appId );

    TapInfo returnValue;

    // The Hfs check comes first, so a tap class matching both checks is handled as Hfs.
    if( HFS_CLASS.isAssignableFrom( child.getClass() ) )
      returnValue = (TapInfo) ReflectUtil.newInstance( "driven.management.cascading3.info.hfs.HfsTapInfo", tapInfoParam );
    else if( FILE_TAP_CLASS.isAssignableFrom( child.getClass() ) )
      returnValue = (TapInfo) ReflectUtil.newInstance( "driven.management.cascading.info.local.FileTapInfo", tapInfoParam );
    else
      returnValue = new TapInfo( tapInfoParam );

    // build() fills in the tap details, and its return value is what callers receive.
    return returnValue.build();
    }

  @Override
  public FlowSliceInfo createFlowSliceInfo( FlowStep flowStep, Object flowNode, Object sliceStats, String id, String appId )
    {
    FlowSliceStats flowSliceStats = (FlowSliceStats) sliceStats;

    String flowID = flowStep.getFlow().getID();
    String stepID = flowStep.getID();
    String nodeID = ( (FlowNode) flowNode ).getID();
    // The parent process ID is the step-level process ID as reported by the slice stats.
    String parentProcessID = flowSliceStats.getProcessStepID();
    String processID = flowSliceStats.getProcessSliceID();
    Enum kind = flowSliceStats.getKind();
    // Name and process ID both come from getProcessSliceID, so a slice's name always equals its
    // process ID.
    String name = flowSliceStats.getProcessSliceID();

    return new FlowSliceInfo( this, id, appId, flowID, stepID, nodeID, parentProcessID, processID, kind, name );
    }
  }
