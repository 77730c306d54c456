/*
 * Builds the info objects for a Cascading 2 flow, choosing Hadoop-specific step, tap and slice
 * variants when runtime types match. Flow and node info are created directly. Steps and taps are
 * picked by class assignability, and slices by the stats class name, so Hadoop classes are never
 * referenced at compile time. Each tap info is finished with build before it is returned.
 */
package driven.management.cascading2.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.common.util.ReflectUtil;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;
import driven.management.cascading.info.local.FileTapInfo;
import driven.management.cascading2.info.hadoop.HadoopFlowStepInfo;
import driven.management.cascading2.info.hadoop.HadoopTapInfo;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

public class Cascading2InfoFactory extends InfoFactory
  {
  /**
   * Loaded reflectively once, so the factory still loads when the Hadoop planner classes are
   * absent.
   */
  protected static final Class<?> HADOOP_FLOW_STEP_CLASS = ReflectUtil.loadClassOrVoid( "cascading.flow.hadoop.HadoopFlowStep" );

  @Override
  public FlowInfo createFlowInfo( Flow flow )
    {
    return new Cascading2FlowInfo( this, flow );
    }

  @Override
  public FlowStepInfo createStepInfo( String appId, FlowStep flowStep )
    {
    // Steps whose class extends the loaded Hadoop step class get the Hadoop info; all other steps
    // get the generic Cascading 2 step info.
    if( HADOOP_FLOW_STEP_CLASS.isAssignableFrom( flowStep.getClass() ) )
      return new HadoopFlowStepInfo( this, appId, flowStep );

    return new Cascading2FlowStepInfo( this, appId, flowStep );
    }

  @Override
  public FlowNodeInfo createFlowNodeInfo( String appID, FlowStep flowStep, String kind, Object flowNode )
    {
    return new Cascading2FlowNodeInfo( this, appID, flowStep, kind );
    }

  @Override
  public TapInfo createTapInfo( String appId, String name, Tap child, Object conf, TapKind kind, String parentId, ProcessType parentType, String tags )
    {
    TapInfoParam tapInfoParam = new TapInfoParam( this, conf, child, kind, parentId, parentType, tags, name, appId );

    TapInfo returnValue;

    // The Hfs check comes first, then the file tap check, then the generic TapInfo, so a tap
    // matching both inherited classes is treated as Hadoop.
    if( HFS_CLASS.isAssignableFrom( child.getClass() ) )
      returnValue = new HadoopTapInfo( tapInfoParam );
    else if( FILE_TAP_CLASS.isAssignableFrom( child.getClass() ) )
      returnValue = new FileTapInfo( tapInfoParam );
    else
      returnValue = new TapInfo( tapInfoParam );

    return returnValue.build();
    }


  @Override
  public FlowSliceInfo createFlowSliceInfo( FlowStep flowStep, Object flowNode, Object sliceStats, String id, String appId )
    {
    if( sliceStats != null )
      {
      String typeName = sliceStats.getClass().getName();

      // Matched by class-name string rather than instanceof, so the Hadoop stats class is not
      // needed on the classpath.
      if( typeName.equals( "cascading.stats.hadoop.HadoopSliceStats" ) )
        {
        String flowID = flowStep.getFlow().getID();
        String stepID = flowStep.getID();

        // The job ID, task ID and kind are read through reflective calls, and the task ID doubles
        // as the slice name.
        String parentProcessID = (String) ReflectUtil.invokeInstanceMethodIfExists( sliceStats, "getJobID" );
        String processID = (String) ReflectUtil.invokeInstanceMethodIfExists( sliceStats, "getTaskID" );
        Enum kind = (Enum) ReflectUtil.invokeInstanceMethodIfExists( sliceStats, "getKind" );
        String name = processID;

        return new FlowSliceInfo( this, id, appId, flowID, stepID, null, parentProcessID, processID, kind, name );
        }
      }

    // Stats that are null or of another type yield a minimal slice holding only the app, flow,
    // step and given IDs.
    return new FlowSliceInfo( appId, flowStep.getFlowID(), flowStep.getID(), null, id );
    }

  }
