/*
 * Builds the JSON object for a cascade from a CascadeInfo. It writes the inherited body, then
 * type, id and name. Tags follow only when non-empty, lowercased unless mixed case is allowed, and
 * with no default tags merged in. Then come the owner and a parents array. The object ends with
 * the flow children passed to writeChildren.
 */
package driven.management.cascading.json.info;

import driven.common.util.StringUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.CascadeInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.ChildSchema;
import driven.management.schema.FlowSchema;
import driven.management.schema.ProcessSchema;

import java.io.IOException;

public class CascadeInfoSerializer extends InfoSerializer<CascadeInfo>
  {
  @Override
  public Class<CascadeInfo> handledType()
    {
    return CascadeInfo.class;
    }

  @Override
  public void serialize( CascadeInfo cascadeInfo, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    writeBody( cascadeInfo, generator, provider );

    generator.writeStringField( ProcessSchema.Process.type, ProcessType.cascade.toString() );
    generator.writeStringField( ProcessSchema.Process.id, cascadeInfo.getID() );
    generator.writeStringField( ProcessSchema.Process.name, cascadeInfo.getName() );

    String tags = cascadeInfo.getTags();

    if( !StringUtil.isEmpty( tags ) )
      {
      if( !getProtocolConfig().isMixedCaseTagsAllowed() )
        tags = StringUtil.toLowerCase( tags );

      generator.writeStringField( AppSchema.App.tags, tags );
      SerializerUtils.writeDomainTags( generator, tags );
      }

    SerializerUtils.writeOwner( generator, AppSchema.App.owner );

    // The parents array always holds exactly one entry: the owning app's type and ID, taken from
    // getAppID.
    generator.writeArrayFieldStart( ChildSchema.ProcessChild.parents );
    SerializerUtils.writeTypeID( generator, ProcessType.app.toString(), cascadeInfo.getAppID() );
    generator.writeEndArray();

    writeChildren( generator, FlowSchema.Flow.children, ProcessType.flow.toString(), cascadeInfo.getFlowIDs() );

    generator.writeEndObject();
    }
  }
