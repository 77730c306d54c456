/*
 * Reads JSON into ordered maps and writes objects as JSON to streams, files or strings through one
 * Jackson mapper. The mapper is built lazily with a module whose serializers come from one of two
 * serializer classes, tried by name in a fixed order and given the protocol config provider.
 * getDocumentType looks up the serializer for an object's class and asks it for its document type.
 * I/O failures are wrapped in DrivenException, except in the string writer, which throws
 * SerializationException.
 */
package driven.management.json;

import driven.DrivenException;
import driven.common.util.logging.DrivenLogger;
import driven.fasterxml.jackson.core.Version;
import driven.fasterxml.jackson.databind.JavaType;
import driven.fasterxml.jackson.databind.JsonSerializer;
import driven.fasterxml.jackson.databind.ObjectMapper;
import driven.fasterxml.jackson.databind.ObjectWriter;
import driven.fasterxml.jackson.databind.module.SimpleModule;
import driven.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.protocol.ProtocolConfigProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** class to read/write json objects */
public class JsonSerialization {
  ObjectMapper mapper;
  ObjectWriter writer;
  protected ProtocolConfigProvider protocolConfigProvider;
  private SimpleSerializers serializers;

  public JsonSerialization( ProtocolConfigProvider protocolConfigProvider ) {
    this.protocolConfigProvider = protocolConfigProvider;
    // Building the writer forces the mapper and its serializer module to be created in the
    // constructor.
    this.writer = getMapper().writer();
  }

  public JsonSerialization( boolean prettyPrint ) {
    this( new ProtocolConfigProvider(), prettyPrint );
  }

  public JsonSerialization( ProtocolConfigProvider protocolConfigProvider, boolean prettyPrint ) {
    this( protocolConfigProvider );

    // Runs after the delegated constructor has built the plain writer, replacing it with a
    // pretty-printing copy.
    if( prettyPrint )
      this.writer = writer.withDefaultPrettyPrinter();
  }

  /**
   * Lazily built once; not synchronized, so concurrent first calls may each build a mapper.
   */
  public ObjectMapper getMapper() {
    if( mapper == null )
      mapper = getCascadingMapper();

    return mapper;
  }

  /**
   * Calls getCascadingSerializers again, so this cached instance is separate from the one
   * registered inside the mapper's module.
   */
  public SimpleSerializers getSerializers() {
    if( serializers == null )
      serializers = getCascadingSerializers();

    return serializers;
  }

  public String getDocumentType( Object kind ) {
    // Builds the type from the raw class, with one null entry per type parameter, so generic
    // classes resolve without concrete arguments.
    JavaType simpleType = getMapper().getTypeFactory().constructSimpleType( kind.getClass(), new JavaType[ kind.getClass().getTypeParameters().length ] );
    JsonSerializer<?> serializer = getSerializers().findSerializer( null, simpleType, null );

    if( serializer instanceof CascadingSerializer )
      return ( (CascadingSerializer) serializer ).getDocumentType();

    // Also reached when no serializer matches, in which case the message ends with null.
    throw new IllegalStateException( "no serializer found for: " + kind.getClass().getName() + " : " + serializer );
  }

  public Map<String, Object> read( File fromFile ) {
    try {
      // LinkedHashMap keeps the keys in the order they appear in the JSON.
      return getMapper().readValue( fromFile, LinkedHashMap.class );
    } catch ( IOException exception ) {
      throw new DrivenException( "could not read stats from '" + fromFile + "': " + exception.toString(), exception );
    }
  }

  public Map<String, Object> read( String fromJson ) {
    try {
      return getMapper().readValue( fromJson, LinkedHashMap.class );
    } catch ( IOException exception ) {
      throw new DrivenException( "could not read stats from '" + fromJson + "': " + exception.toString(), exception );
    }
  }

  public void write( Object stats, OutputStream outputStream ) {
    try {
      // The writer may be the pretty-printing one chosen in the constructor.
      writer.writeValue( outputStream, stats );
    } catch ( IOException exception ) {
      throw new DrivenException( "could not write '" + stats.getClass().getName() + "': " + exception.toString(), exception );
    }
  }

  public void write( Object stats, File toFile ) {
    try {
      // Creates missing parent directories first; a bare file name's parent is the working
      // directory.
      toFile.getAbsoluteFile().getParentFile().mkdirs();
      writer.writeValue( toFile, stats );
    } catch ( IOException exception ) {
      throw new DrivenException( "could not write '" + stats.getClass().getName() + "' to '" + toFile + "': " + exception.toString(), exception );
    }
  }

  /**
   * Unlike the other write methods, this one tolerates a null object when building its error
   * message.
   */
  public String write( Object stats ) {
    try {
      return writer.writeValueAsString( stats );
    } catch ( IOException exception ) {
      if( stats == null )
        throw new SerializationException( "could not write object, was null: " + exception.getMessage(), exception );

      throw new SerializationException( "could not write '" + stats.getClass().getName() + "': " + exception.getMessage(), exception );
    }
  }

  /**
   * Tries two serializer class names in turn; the second is loaded only if the first cannot be
   * created, and failing both is fatal.
   */
  protected SimpleSerializers getCascadingSerializers() {
    Object serializer = newInstance( "driven.management.cascading2.json.Cascading2Serializers" );

    if( serializer == null )
      serializer = newInstance( "driven.management.cascading3.json.Cascading3Serializers" );

    if( serializer == null )
      throw new IllegalStateException( "could not load a cascading serializer module" );

    if( serializer instanceof CascadingSerializers )
      ( (CascadingSerializers) serializer ).setProtocolConfigProvider( protocolConfigProvider );

    return (SimpleSerializers) serializer;
  }

  private ObjectMapper getCascadingMapper() {
    SimpleModule simpleModule = new SimpleModule( "CascadingModule", new Version( 1, 0, 0, null ) );

    simpleModule.setSerializers( getCascadingSerializers() );

    ObjectMapper objectMapper = new ObjectMapper();

    objectMapper.registerModule( simpleModule );

    return objectMapper;
  }

  /**
   * Returns null when the class is missing or cannot be created, which lets the caller fall back
   * to the next name.
   */
  private <T> T newInstance( final String className ) {
    try {
      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( "loading {}", className );

      Class<?> type = getClass().getClassLoader().loadClass( className );
      return (T) type.newInstance();
    } catch ( ClassNotFoundException e ) {
      DrivenLogger.LOG.debug( "unable to load {}", className );
    } catch ( InstantiationException e ) {
      DrivenLogger.LOG.warn( "failed to create {}", className, e );
    } catch ( IllegalAccessException e ) {
      DrivenLogger.LOG.warn( "failed to create {}", className, e );
    }
    return null;
  }
}
