/*
 * Registers the JSON serializers for Cascading 2 objects. It first adds a fixed set of common and
 * Cascading 2 specific serializers, then adds Hadoop or local platform serializers only when
 * Cascading's matching flow class can be loaded. The platform serializers are named by string, so
 * their classes are loaded only when the platform they depend on is present. The two checks are
 * independent, so both sets are registered when both flow classes load.
 */
package driven.management.cascading2.json;

import driven.common.util.ReflectUtil;
import driven.management.cascading.json.common.FieldsSerializer;
import driven.management.cascading.json.common.OperationSerializer;
import driven.management.cascading.json.common.SchemeSerializer;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.cascading.json.info.AppInfoSerializer;
import driven.management.cascading.json.info.CascadeInfoSerializer;
import driven.management.cascading.json.info.FlowInfoSerializer;
import driven.management.cascading.json.info.FlowStepInfoSerializer;
import driven.management.cascading.json.stats.CascadeStatsSerializer;
import driven.management.cascading2.json.info.Cascading2FlowElementGraphInfoSerializer;
import driven.management.cascading2.json.info.Cascading2FlowNodeInfoSerializer;
import driven.management.cascading2.json.info.Cascading2FlowSliceInfoSerializer;
import driven.management.cascading2.json.stats.Cascading2AppStatsSerializer;
import driven.management.cascading2.json.stats.Cascading2FlowStatsSerializer;
import driven.management.json.CascadingSerializers;

public class Cascading2Serializers extends CascadingSerializers
  {
  public Cascading2Serializers()
    {
    addSerializer( new FieldsSerializer() );
    addSerializer( new OperationSerializer() );
    addSerializer( new SchemeSerializer() );
    addSerializer( new TapSerializer() );
    // This takes the place of the plain pipe serializer, so element graph extents come out in
    // their short id-and-type form.
    addSerializer( new Cascading2PipeSerializer() );

    addSerializer( new CascadeInfoSerializer() );
    addSerializer( new AppInfoSerializer() );
    addSerializer( new FlowInfoSerializer() );
    addSerializer( new FlowStepInfoSerializer() );
    addSerializer( new Cascading2FlowNodeInfoSerializer() );
    addSerializer( new Cascading2FlowSliceInfoSerializer() );
    addSerializer( new Cascading2FlowElementGraphInfoSerializer() );
    addSerializer( new CascadeStatsSerializer() );
    addSerializer( new Cascading2AppStatsSerializer() );
    addSerializer( new Cascading2FlowStatsSerializer() );

    // This is probed from the constructor, so a subclass override of isHadoopMode or isLocalMode
    // runs before the subclass's own fields are set.
    if( isHadoopMode() )
      {
      // add 'per manager deployment' serializers, conditionally by dependencies
      addSerializer( "driven.management.cascading2.json.info.hadoop.HadoopFlowStepInfoSerializer" );

      addSerializer( "driven.management.cascading2.json.stats.hadoop.HadoopFlowStatsSerializer" );
      addSerializer( "driven.management.cascading2.json.stats.hadoop.HadoopStepStatsSerializer" );
      addSerializer( "driven.management.cascading2.json.stats.hadoop.HadoopFlowSliceStatsSerializer" );
      }

    if( isLocalMode() )
      {
      addSerializer( "driven.management.cascading.json.stats.local.LocalFlowStepStatsSerializer" );
      }
    }

  /**
   * Both checks load through this class's own class loader, so the answer depends on what that
   * loader can see.
   */
  protected boolean isLocalMode()
    {
    return ReflectUtil.canLoad( getClass().getClassLoader(), "cascading.flow.local.LocalFlow" );
    }

  protected boolean isHadoopMode()
    {
    return ReflectUtil.canLoad( getClass().getClassLoader(), "cascading.flow.hadoop.HadoopFlow" );
    }
  }
