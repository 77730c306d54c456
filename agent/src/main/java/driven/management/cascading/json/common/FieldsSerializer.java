/*
 * Writes a Cascading Fields instance as a JSON object. Undefined field sets become a single kind
 * string taken from toString. Defined ones become a names array, plus type and comparator arrays
 * holding class names when those are present. Types and comparators are fetched reflectively by
 * method name through ReflectUtil rather than by direct calls.
 */
package driven.management.cascading.json.common;

import cascading.tuple.Fields;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.schema.FieldsSchema;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Comparator;

public class FieldsSerializer extends CascadingSerializer<Fields>
  {
  @Override
  public Class<Fields> handledType()
    {
    return Fields.class;
    }

  @Override
  public void serialize( Fields fields, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    jsonGenerator.writeStartObject();

    // Sets such as Fields.ALL or Fields.UNKNOWN are not defined, so they are written only as their
    // toString and get no names array.
    if( !fields.isDefined() )
      jsonGenerator.writeStringField( FieldsSchema.Fields.kind, fields.toString() );
    else
      {
      jsonGenerator.writeArrayFieldStart( FieldsSchema.Fields.names );

      // field names are either names or positions
      for( Comparable comparable : fields )
        {
        if( comparable instanceof String )
          jsonGenerator.writeString( comparable.toString() );
        else
          jsonGenerator.writeNumber( (Integer) comparable );
        }

      jsonGenerator.writeEndArray();

      Type[] types = (Type[]) ReflectUtil.invokeInstanceMethodIfExists( fields, "getTypes" );

      // A null or empty result leaves the types array out entirely rather than writing an empty
      // one.
      if( types != null && types.length != 0 )
        {
        jsonGenerator.writeArrayFieldStart( FieldsSchema.Fields.types );

        for( Type type : types )
          {
          // Null entries keep their slot as JSON null, so index i still lines up with name i.
          if( type == null )
            jsonGenerator.writeNull();
          else if( type instanceof Class )
            jsonGenerator.writeString( ( (Class) type ).getCanonicalName() );
          else
            jsonGenerator.writeString( type.getClass().getCanonicalName() );
          }

        jsonGenerator.writeEndArray();
        }

      Boolean hasComparators = (Boolean) ReflectUtil.invokeInstanceMethodIfExists( fields, "hasComparators" );

      if( hasComparators )
        {
        Comparator[] comparators = (Comparator[]) ReflectUtil.invokeInstanceMethodIfExists( fields, "getComparators" );

        // Comparators are read only when hasComparators is true, and the array is written only if
        // it is non-empty.
        if( comparators != null && comparators.length != 0 )
          {
          jsonGenerator.writeArrayFieldStart( FieldsSchema.Fields.comparators );

          for( Comparator comparator : comparators )
            {
            if( comparator == null )
              jsonGenerator.writeNull();
            else
              jsonGenerator.writeString( comparator.getClass().getCanonicalName() );
            }

          jsonGenerator.writeEndArray();
          }
        }
      }

    jsonGenerator.writeEndObject();
    }
  }
