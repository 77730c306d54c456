/*
 * Writes pipes as JSON. Element graph extents get a short form with only an id and their name,
 * written under the type field, while every other pipe goes through the base PipeSerializer.
 */
package driven.management.cascading2.json;

import cascading.flow.planner.ElementGraph;
import cascading.pipe.Pipe;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.common.PipeSerializer;
import driven.management.schema.ProcessSchema;
import driven.management.util.CascadingUtil;

import java.io.IOException;

/**
 * Pipe serializer that writes element graph extents with only their id and name.
 */
public class Cascading2PipeSerializer extends PipeSerializer
  {
  @Override
  public void serialize( Pipe pipe, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    if( (Object) pipe instanceof ElementGraph.Extent )
      {
      // The id comes from CascadingUtil, the same helper used for ids of the other pipes.
      jsonGenerator.writeStringField( ProcessSchema.Process.id, CascadingUtil.getIDFor( pipe ) );
      // An extent's name is written under the type key, since it marks a graph boundary rather
      // than a user pipe.
      jsonGenerator.writeStringField( ProcessSchema.Process.type, pipe.getName() );
      }
    else
      {
      super.serialize( pipe, jsonGenerator, serializerProvider );
      }
    }
  }
