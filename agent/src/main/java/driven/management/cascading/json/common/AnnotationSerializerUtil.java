/*
 * Collects the @Property annotation values of an object, either as a flat list of property
 * instances or as a property collection. It writes them as a named array field into a JSON object
 * the caller has already opened. Lookup failures that propagateIfVME does not rethrow are logged
 * and replaced with an empty list or the PropertyCollection.NULL sentinel. Serialization of the
 * surrounding document then carries on.
 */
package driven.management.cascading.json.common;

import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.info.annotation.PropertyAnnotationProcessor;
import driven.management.cascading.info.annotation.PropertyCollection;
import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.schema.ElementSchema;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class AnnotationSerializerUtil
  {
  public static void serializeAnnotationsFromObject( JsonGenerator generator, Object processed ) throws IOException
    {
    List<PropertyInstance> propertyInstances = extractPropertyInstances( processed );

    serializePropertyInstances( generator, propertyInstances );
    }

  public static void serializePropertyInstances( JsonGenerator generator, Object processed, PropertyCollection propertyCollection ) throws IOException
    {
    // A null collection, or one that yields no instances, writes nothing at all, not even an empty
    // array. The list overload below always writes the array.
    if( propertyCollection == null )
      return;

    List<PropertyInstance> propertyInstances = getPropertyInstances( processed, propertyCollection );

    if( propertyInstances == null || propertyInstances.isEmpty() )
      return;

    serializePropertyInstances( generator, propertyInstances );
    }

  /**
   * This writes a named array field, so an object must already be open on the generator. An empty
   * list still produces an empty array.
   */
  public static void serializePropertyInstances( JsonGenerator generator, List<PropertyInstance> propertyInstances ) throws IOException
    {
    generator.writeArrayFieldStart( ElementSchema.Element.properties );

    for( PropertyInstance info : propertyInstances )
      generator.writeObject( info );

    generator.writeEndArray();
    }

  public static List<PropertyInstance> extractPropertyInstances( Object processed )
    {
    if( processed == null )
      return Collections.emptyList();

    PropertyAnnotationProcessor processor = new PropertyAnnotationProcessor();

    try
      {
      // A null object never reaches the processor and gives an empty list instead.
      return processor.process( processed );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      // The object's class name is only used in the log line, and the empty list that follows lets
      // the caller continue writing its JSON.
      DrivenLogger.LOG.error( "problem processing @Property annotations for {}", processed.getClass().getName(), throwable );

      return Collections.emptyList();
      }
    }

  public static PropertyCollection getPropertyCollection( Object processed )
    {
    if( processed == null )
      return PropertyCollection.NULL;

    PropertyAnnotationProcessor processor = new PropertyAnnotationProcessor();

    try
      {
      return processor.getPropertyCollection( processed );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      DrivenLogger.LOG.error( "problem processing @Property annotations for {}", processed.getClass().getName(), throwable );

      return PropertyCollection.NULL;
      }
    }

  public static List<PropertyInstance> getPropertyInstances( Object processed, PropertyCollection propertyCollection )
    {
    // The comparison is by identity, so only the NULL instance itself short-circuits here.
    if( propertyCollection == null || propertyCollection == PropertyCollection.NULL )
      return Collections.emptyList();

    try
      {
      return propertyCollection.getProperties();
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      DrivenLogger.LOG.error( "problem processing @Property annotations for {}", processed.getClass().getName(), throwable );

      return Collections.emptyList();
      }
    }
  }
