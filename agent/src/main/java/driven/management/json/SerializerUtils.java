/*
 * Static helpers that write shared JSON fragments into a Jackson generator: the collection set, a
 * type/id object, the owner, an element's source trace, and domain tags. Each helper writes
 * nothing when its input is null or empty. Domain tags arrive as a comma-separated "domain:value"
 * string, which mergeTags can build from two sources before writeDomainTags parses it into an
 * object keyed by domain.
 */
package driven.management.json;

import driven.codec.DecoderException;
import driven.codec.net.URLCodec;
import driven.common.util.StringUtil;
import driven.extension.common.collect.Maps;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.meta.CollectionSets;
import driven.management.schema.AppSchema;
import driven.management.schema.ElementSchema;
import driven.management.schema.ElementTraceSchema;
import driven.management.schema.ProcessSchema;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SerializerUtils {

  /**
   * Each array gives key at index 0 and value at index 1; a shorter array throws, and a repeated
   * key keeps the last value.
   */
  protected static HashMap<String, Object> map( String[]... values ) {
    HashMap<String, Object> map = map();

    for( String[] maps : values ) {
      map.put( maps[ 0 ], maps[ 1 ] );
    }

    return map;
  }

  protected static HashMap<String, Object> map( ) {
    return new HashMap<>();
  }

  public static void writeCollectionSet( JsonGenerator jsonGenerator ) throws IOException {
    Map<String, String> collectionSet = CollectionSets.getCollectionSet();

    // An empty set writes no field at all, rather than an empty object.
    if( collectionSet.isEmpty() )
      return;

    jsonGenerator.writeObjectFieldStart( ProcessSchema.Process.collectionSet );
    for ( Map.Entry<String, String> entry : collectionSet.entrySet() ) {
      jsonGenerator.writeStringField( entry.getKey(), entry.getValue() );
    }
    jsonGenerator.writeEndObject();
  }

  public static void writeTypeID( JsonGenerator jsonGenerator, String type, String id ) throws IOException {
    // A null id skips the whole object, type included.
    if( id == null )
      return;

    jsonGenerator.writeStartObject();
    jsonGenerator.writeStringField( ProcessSchema.Process.type, type );
    jsonGenerator.writeStringField( ProcessSchema.Process.id, id );
    jsonGenerator.writeEndObject();
  }

  /**
   * The owner argument is the field name; the value is the JVM's user.name property.
   */
  public static void writeOwner( JsonGenerator jsonGenerator, String owner ) throws IOException {
    jsonGenerator.writeStringField( owner, System.getProperty( "user.name" ) );
  }

  /**
   * The trace is parsed even when the generator is null, but nothing is written then.
   */
  public static void writeElementTrace( JsonGenerator jsonGenerator, String elementTrace ) throws IOException {
    if( StringUtil.isEmpty( elementTrace ) )
      return;

    TraceParse traceParse = TraceParse.fromTrace( elementTrace );

    if( jsonGenerator != null ) {
      jsonGenerator.writeObjectFieldStart( ElementSchema.Element.trace );

      jsonGenerator.writeStringField( ElementTraceSchema.ElementTrace.className, traceParse.getClassName() );
      jsonGenerator.writeStringField( ElementTraceSchema.ElementTrace.methodName, traceParse.getMethodName() );
      jsonGenerator.writeStringField( ElementTraceSchema.ElementTrace.source, traceParse.formattedSource() );

      jsonGenerator.writeEndObject();
    }
  }

  public static void writeDomainTags( JsonGenerator jsonGenerator, String domainTags ) throws IOException {
    if( domainTags == null || domainTags.trim().length() <= 0 )
      return;

    // Example: "Env:prod,team:a%20b,env:test" gives env → "prod,test" and team → "a b". Tags are
    // not trimmed, so in "a:1, b:2" the second domain is " b".
    String[] tags = domainTags.split( "," );
    if( tags != null ) {
      Map<String, String> tagsMap = Maps.newHashMap();
      for( String tag : tags ) {
        // Splits on the last colon, so a domain may itself contain colons; a tag with no colon, or
        // one starting with a colon, is dropped.
        int index = tag.lastIndexOf( ":" );
        if( index > 0 && index < tag.length() ) {
          // Lower-casing makes "Env" and "env" merge into one domain.
          String domain = tag.substring( 0, index ).toLowerCase();
          String value = tag.substring( index + 1 );

          try {
            // URL-decodes the value using the platform default charset both ways; a malformed
            // escape leaves the raw value.
            value = new String( URLCodec.decodeUrl( value.getBytes() ) );
          } catch( DecoderException e ) {
            /* use as is, do not decode */
          }

          // Repeated domains accumulate their values comma-joined, in input order.
          if( tagsMap.containsKey( domain ) ) {
            String existingValue = tagsMap.get( domain );
            if( existingValue != null )
              value = existingValue + "," + value;
          }

          tagsMap.put( domain, value );
        }
      }

      jsonGenerator.writeObjectFieldStart( AppSchema.App.domainTags );
      // HashMap order, so the order of domains in the output is unspecified.
      for( String domain : tagsMap.keySet() )
        jsonGenerator.writeStringField( domain, tagsMap.get( domain ) );
      jsonGenerator.writeEndObject();
    }
  }

  /**
   * Blank inputs are ignored but kept untrimmed when used; "a:1" and "b:2" give "a:1,b:2", and two
   * blanks give null.
   */
  public static String mergeTags( String tags1, String tags2 ) throws IOException {
    String tags = null;

    if( tags1 != null && ! tags1.trim().isEmpty() )
      tags = tags1;

    if( tags2 != null && ! tags2.trim().isEmpty() ) {
      if( tags == null )
        tags = tags2;
      else
        tags += "," + tags2;
    }

    return tags;
  }

}
