/*
 * Writes a Cascading Operation as a JSON object holding its concrete class name, its element trace
 * when it is a BaseOperation, and its field declaration. The generator hands the field declaration
 * to whatever serializer is registered for Fields, such as FieldsSerializer.
 */
package driven.management.cascading.json.common;

import cascading.operation.BaseOperation;
import cascading.operation.Operation;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.json.SerializerUtils;
import driven.management.schema.OperationSchema;
import driven.management.schema.ProcessSchema;

import java.io.IOException;

public class OperationSerializer extends CascadingSerializer<Operation>
  {
  @Override
  public Class<Operation> handledType()
    {
    return Operation.class;
    }

  @Override
  public void serialize( Operation operation, JsonGenerator generator, SerializerProvider provider ) throws IOException, JsonProcessingException
    {
    generator.writeStartObject();

    generator.writeStringField( ProcessSchema.Process.type, operation.getClass().getName() );

    // getTrace comes from BaseOperation, so operations outside that hierarchy are written without
    // a trace.
    if( operation instanceof BaseOperation )
      SerializerUtils.writeElementTrace( generator, ( (BaseOperation) operation ).getTrace() );

    generator.writeObjectField( OperationSchema.Operation.fieldDeclaration, operation.getFieldDeclaration() );

    generator.writeEndObject();
    }
  }
