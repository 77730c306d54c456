/*
 * Writes the fields of a Cascading Pipe into a JSON object the caller has already opened. It
 * writes identity, parent link and trace, then type-specific details for Each/Every operators,
 * Splice joins and groupings, or Checkpoints. It finishes with the @Property annotations. For
 * operators the annotations are read from the wrapped operation instead of the pipe. The
 * collection is fetched once and shared by getPipeClass, the operationType branch and the final
 * properties array.
 */
package driven.management.cascading.json.common;

import cascading.pipe.Checkpoint;
import cascading.pipe.CoGroup;
import cascading.pipe.Each;
import cascading.pipe.Every;
import cascading.pipe.HashJoin;
import cascading.pipe.Operator;
import cascading.pipe.Pipe;
import cascading.pipe.Splice;
import cascading.tuple.Fields;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.annotation.PropertyCollection;
import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.json.CascadingSerializer;
import driven.management.json.SerializerUtils;
import driven.management.schema.PipeSchema;
import driven.management.util.CascadingUtil;

import java.io.IOException;
import java.util.Map;

public class PipeSerializer extends CascadingSerializer<Pipe>
  {
  @Override
  public Class<Pipe> handledType()
    {
    return Pipe.class;
    }

  @Override
  public void serialize( Pipe pipe, JsonGenerator generator, SerializerProvider provider ) throws IOException, JsonProcessingException
    {
    Object processed = pipe;

    // For an Each wrapping a custom Function, the annotations looked up are those of the function,
    // not of the Each.
    if( pipe instanceof Operator )
      processed = ( (Operator) pipe ).getOperation();

    PropertyCollection propertyCollection = AnnotationSerializerUtil.getPropertyCollection( processed );

    generator.writeStringField( PipeSchema.Pipe.id, CascadingUtil.getIDFor( pipe ) );
    // getPipeClass removes operationClass from the collection's map as it computes the type
    // string.
    generator.writeStringField( PipeSchema.Pipe.type, getPipeClass( pipe, propertyCollection ) );
    generator.writeStringField( PipeSchema.Pipe.name, pipe.getName() );

    Pipe parentPipe = CascadingUtil.getParentFor( pipe );

    // A pipe with no parent leaves parentID out rather than writing null.
    if( parentPipe != null )
      generator.writeStringField( PipeSchema.Pipe.parentID, CascadingUtil.getIDFor( parentPipe ) );

    SerializerUtils.writeElementTrace( generator, pipe.getTrace() );

    if( pipe instanceof Operator )
      {
      // These are written as objects, so the generator delegates them to the serializers
      // registered for Fields and Operation.
      generator.writeObjectField( PipeSchema.Pipe.argumentSelector, ( (Operator) pipe ).getArgumentSelector() );
      generator.writeObjectField( PipeSchema.Pipe.operation, ( (Operator) pipe ).getOperation() );
      generator.writeObjectField( PipeSchema.Pipe.outputSelector, ( (Operator) pipe ).getOutputSelector() );

      if( pipe instanceof Each )
        {
        Each each = (Each) pipe;

        // The checks stop at the first match, and an Each matching none of them gets no
        // operationType field.
        if( each.isFilter() )
          generator.writeStringField( PipeSchema.Pipe.operationType, "Filter" );
        else if( each.isFunction() )
          generator.writeStringField( PipeSchema.Pipe.operationType, "Function" );
        else if( each.isValueAssertion() )
          generator.writeStringField( PipeSchema.Pipe.operationType, "ValueAssertion" );
        }
      else if( pipe instanceof Every )
        {
        Every every = ( (Every) pipe );

        if( every.isAggregator() )
          generator.writeStringField( PipeSchema.Pipe.operationType, "Aggregator" );
        else if( every.isBuffer() )
          generator.writeStringField( PipeSchema.Pipe.operationType, "Buffer" );
        else if( every.isGroupAssertion() )
          generator.writeStringField( PipeSchema.Pipe.operationType, "GroupAssertion" );
        }
      }
    else if( pipe instanceof Splice )
      {
      Splice splice = (Splice) pipe;

      // HashJoin is tested by class before the isGroupBy/isCoGroup/isMerge flags are consulted, so
      // a HashJoin is always labelled HashJoin.
      if( splice instanceof HashJoin )
        generator.writeStringField( PipeSchema.Pipe.spliceType, "HashJoin" );
      else if( splice.isGroupBy() )
        generator.writeStringField( PipeSchema.Pipe.spliceType, "GroupBy" );
      else if( splice.isCoGroup() )
        generator.writeStringField( PipeSchema.Pipe.spliceType, "CoGroup" );
      else if( splice.isMerge() )
        generator.writeStringField( PipeSchema.Pipe.spliceType, "Merge" );

      if( splice instanceof HashJoin || splice instanceof CoGroup )
        {
        // Only the joiner's class name is recorded.
        generator.writeObjectField( PipeSchema.Pipe.joiner, splice.getJoiner().getClass().getName() );
        generator.writeNumberField( PipeSchema.Pipe.numSelfJoins, splice.getNumSelfJoins() );

        generator.writeObjectField( PipeSchema.Pipe.declaredFields, splice.getDeclaredFields() );
        // resultGroupFields is read reflectively by field name, and whatever that returns is
        // written as an object.
        generator.writeObjectField( PipeSchema.Pipe.resultGroupFields, ReflectUtil.returnInstanceFieldIfExistsSafe( splice, "resultGroupFields" ) );
        }

      // Each map entry becomes an object with a running ordinal in iteration order. The counter is
      // local to writeArrayOf, so key selectors and sorting selectors each start at 0.
      writeArrayOf( generator, PipeSchema.Pipe.keySelectors, splice.getKeySelectors() );
      writeArrayOf( generator, PipeSchema.Pipe.sortingSelectors, splice.getSortingSelectors() );

      generator.writeBooleanField( PipeSchema.Pipe.isSortReversed, splice.isSortReversed() );
      }
    else if( pipe instanceof Checkpoint )
      {
      generator.writeStringField( PipeSchema.Pipe.pipeType, "Checkpoint" );
      }
    else if( !propertyCollection.getPropertiesMap().isEmpty() )
      {
      PropertyInstance operationType = propertyCollection.getPropertiesMap().remove( "operationType" );

      if( operationType != null )
        {
        // The first raw value of the property becomes the operation type string.
        String value = PropertyInstance.getFirstOrNull( operationType.getValueRaw() );

        generator.writeStringField( PipeSchema.Pipe.operationType, value );
        }
      }

    // Passing the collection rather than a list means nothing is written when the collection is
    // NULL or yields no instances.
    AnnotationSerializerUtil.serializePropertyInstances( generator, processed, propertyCollection );
    }

  /**
   * Removes operationClass from the properties map. When it is present, its first raw value
   * replaces the pipe's own class name as the reported type.
   */
  private String getPipeClass( Pipe pipe, PropertyCollection propertyCollection )
    {
    Map<String, PropertyInstance> properties = propertyCollection.getPropertiesMap();
    PropertyInstance operationClass = properties.remove( "operationClass" );
    String pipeClassName = pipe.getClass().getName();

    if( operationClass != null )
      pipeClassName = PropertyInstance.getFirstOrNull( operationClass.getValueRaw() );

    return pipeClassName;
    }

  private void writeArrayOf( JsonGenerator generator, String fieldName, Map<String, Fields> values ) throws IOException
    {
    generator.writeArrayFieldStart( fieldName );

    // The ordinal counts entries in the map's iteration order, beginning at 0.
    int count = 0;

    for( Map.Entry<String, Fields> entry : values.entrySet() )
      {
      generator.writeStartObject();
      generator.writeNumberField( PipeSchema.KeyMapSchema.KeyMap.ordinal, count++ );
      generator.writeStringField( PipeSchema.KeyMapSchema.KeyMap.name, entry.getKey() );
      generator.writeObjectField( PipeSchema.KeyMapSchema.KeyMap.fields, entry.getValue() );
      generator.writeEndObject();
      }

    generator.writeEndArray();
    }
  }
