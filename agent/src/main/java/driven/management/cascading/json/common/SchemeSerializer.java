/*
 * Writes a Cascading Scheme as a JSON object with its concrete class name and its source and sink
 * fields, which the generator passes to the Fields serializer. It also writes an array of any
 * @Property values found on the scheme.
 */
package driven.management.cascading.json.common;

import cascading.scheme.Scheme;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.schema.SchemeSchema;

import java.io.IOException;

public class SchemeSerializer extends CascadingSerializer<Scheme>
  {

  @Override
  public Class<Scheme> handledType()
    {
    return Scheme.class;
    }

  @Override
  public void serialize( Scheme scheme, JsonGenerator generator, SerializerProvider provider ) throws IOException, JsonProcessingException
    {
    generator.writeStartObject();

    generator.writeStringField( SchemeSchema.Schema.type, scheme.getClass().getName() );
    generator.writeObjectField( SchemeSchema.Schema.sourceFields, scheme.getSourceFields() );
    generator.writeObjectField( SchemeSchema.Schema.sinkFields, scheme.getSinkFields() );

    // This path always opens a properties array, so a scheme with no annotations still gets an
    // empty array.
    AnnotationSerializerUtil.serializeAnnotationsFromObject( generator, scheme );

    generator.writeEndObject();
    }
  }
