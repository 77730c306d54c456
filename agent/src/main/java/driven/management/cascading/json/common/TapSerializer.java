/*
 * Writes TapInfo descriptions as JSON tap documents, either in full form (owner, tags, parent id
 * and parts) or in reduced form for embedding in other documents. Both forms go through
 * writeTapInfo. That method recurses into child taps, lists the document parent and the app as
 * typed references, and ends with the tap's @Property values. Taps without children get a parts
 * array only in full form: one entry per part, or a single entry describing the tap itself.
 */
package driven.management.cascading.json.common;

import driven.common.util.StringUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapsInfo;
import driven.management.json.CascadingSerializer;
import driven.management.json.SerializerUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.PartsSchema;
import driven.management.schema.TapSchema;

import java.io.IOException;
import java.util.List;

public class TapSerializer extends CascadingSerializer<TapInfo>
  {
  /**
   * Writes a named array of reduced tap objects, so the caller must already have an object open.
   */
  public static void writeReducedTapsInfo( JsonGenerator generator, String field, TapsInfo<Object> tapsInfo ) throws IOException
    {
    generator.writeArrayFieldStart( field );

    for( TapInfo tapInfo : tapsInfo.getTaps() )
      writeReducedTapInfo( generator, tapInfo );

    generator.writeEndArray();
    }

  protected static void writeReducedTapInfo( JsonGenerator generator, TapInfo tapInfo ) throws IOException
    {
    writeTapInfo( generator, tapInfo, true );
    }

  /**
   * Writes an explicit JSON null instead of omitting the field, so an unknown value stays
   * distinguishable from zero. For example, FileTapInfo sets size to null when getSize throws.
   */
  static void writeNullSafeLongField( JsonGenerator generator, String fieldName, Long value ) throws IOException
    {
    if( value == null )
      generator.writeNullField( fieldName );
    else
      generator.writeNumberField( fieldName, value );
    }

  static void writeNullSafeIntegerField( JsonGenerator generator, String fieldName, Integer value ) throws IOException
    {
    if( value == null )
      generator.writeNullField( fieldName );
    else
      generator.writeNumberField( fieldName, value );
    }

  @Override
  public String getDocumentType()
    {
    return "tap";
    }

  @Override
  public Class<TapInfo> handledType()
    {
    return TapInfo.class;
    }

  @Override
  public void serialize( TapInfo info, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    writeTapInfo( generator, info, false );
    }

  private static void writeTapInfo( JsonGenerator generator, TapInfo info, boolean excludeAnnotations ) throws IOException
    {
    generator.writeStartObject();

    generator.writeStringField( TapSchema.Tap.type, "tap" );
    generator.writeStringField( TapSchema.Tap.id, info.getID() );

    // The name is omitted when empty, while protocol, uri and resourceType are always written.
    if( !StringUtil.isEmpty( info.getName() ) )
      generator.writeStringField( TapSchema.Tap.name, info.getName() );

    generator.writeStringField( TapSchema.Tap.protocol, info.getProtocol() );
    generator.writeStringField( TapSchema.Tap.uri, info.getURI() );
    generator.writeStringField( TapSchema.Tap.resourceType, info.getResourceType() );

    generator.writeStringField( TapSchema.Tap.kind, info.getKind().toString() );
    generator.writeStringField( TapSchema.Tap.tapType, info.getTapType() );
    generator.writeStringField( TapSchema.Tap.schemeType, info.getSchemeType() );
    generator.writeObjectField( TapSchema.Tap.scheme, info.getScheme() );

    // The tap reports getTotalSize here, while each part entry uses getSize.
    writeNullSafeLongField( generator, TapSchema.Tap.size, info.getTotalSize() );
    writeNullSafeLongField( generator, TapSchema.Tap.modifiedTime, info.getModifiedTime() );

    // Reduced output skips owner, tags and parentID, and further down it also skips the parts
    // array.
    if( !excludeAnnotations )
      {
      SerializerUtils.writeOwner( generator, TapSchema.Tap.owner );

      if( !StringUtil.isEmpty( info.getTags() ) )
        generator.writeStringField( TapSchema.Tap.tags, info.getTags() );

      generator.writeStringField( TapSchema.Tap.parentID, info.getDocumentParentID() );
      }

    generator.writeArrayFieldStart( TapSchema.Tap.parents );
    // The parents array always holds two entries in this order: the document parent under its own
    // type, then the app.
    SerializerUtils.writeTypeID( generator, info.getParentType().toString(), info.getDocumentParentID() );
    SerializerUtils.writeTypeID( generator, ProcessType.app.toString(), info.getAppId() );
    generator.writeEndArray();

    List<TapInfo> children = info.getChildren();

    // A tap with children gets a children array in either mode, a full tap without children gets
    // parts, and a reduced tap without children gets neither.
    if( children.isEmpty() && !excludeAnnotations )
      {
      List<TapInfo> parts = info.getParts();

      generator.writeArrayFieldStart( TapSchema.Tap.parts );

      // With no recorded parts, the tap itself is written as its only part, with its URI as the
      // part id.
      if( parts.isEmpty() )
        writePart( generator, info );
      else
        writeParts( generator, parts );

      generator.writeEndArray();
      }
    else if( !children.isEmpty() )
      {
      generator.writeArrayFieldStart( TapSchema.Tap.children );

      for( TapInfo child : children )
        {
        // Children are written in the same mode as their parent, so a reduced tap yields reduced
        // descendants at every depth.
        writeTapInfo( generator, child, excludeAnnotations );
        }

      generator.writeEndArray();
      }

    // This runs in both modes, so reduced taps also carry a properties array.
    AnnotationSerializerUtil.serializePropertyInstances( generator, info.getPropertyInstances() );

    generator.writeEndObject();
    }

  private static void writeParts( JsonGenerator generator, List<TapInfo> parts ) throws IOException
    {
    for( TapInfo part : parts )
      writePart( generator, part );
    }

  private static void writePart( JsonGenerator generator, TapInfo info ) throws IOException
    {
    generator.writeStartObject();

    // The part's URI serves as its id, and the four numeric fields below are written as null when
    // unknown.
    generator.writeStringField( PartsSchema.Part.id, info.getURI() );

    writeNullSafeLongField( generator, PartsSchema.Part.size, info.getSize() );
    writeNullSafeLongField( generator, PartsSchema.Part.blockSize, info.getBlockSize() );
    writeNullSafeIntegerField( generator, PartsSchema.Part.numBlocks, info.getNumBlocks() );
    writeNullSafeIntegerField( generator, PartsSchema.Part.replication, info.getReplication() );

    generator.writeEndObject();
    }
  }
