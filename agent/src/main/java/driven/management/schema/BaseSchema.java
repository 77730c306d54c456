/*
 * Fills schema objects with the names of their stored properties. Construction walks the runtime
 * class's public instance fields by reflection and writes into each empty @Storable field its
 * stored name. That name is the field name unless the annotation gives nameElements. With a
 * non-empty scope, it also sets any matching public Full field to the scope, a dot and the stored
 * name.
 */
package driven.management.schema;

import driven.common.util.StringUtil;
import driven.management.schema.annotation.Storable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import static driven.common.util.StringUtil.isEmpty;
import static driven.common.util.logging.DrivenLogger.LOG;

public class BaseSchema
  {
  private static final String FULL = "Full";

  protected BaseSchema()
    {
    setFieldNames( null );
    }

  public BaseSchema( String scope )
    {
    setFieldNames( scope );
    }

  protected void setFieldNames( String scope )
    {
    Set<String> foundFields = new HashSet<>();

    for( Field field : getClass().getFields() )
      {
      // Static fields, such as the shared singleton instances and name constants, are skipped and
      // never overwritten.
      if( Modifier.isStatic( field.getModifiers() ) || !Modifier.isPublic( field.getModifiers() ) )
        continue;

      // getFields also lists inherited public fields, including a hidden superclass field, so
      // redeclaring a public field name in a subclass throws here.
      if( !foundFields.add( field.getName() ) )
        throw new IllegalStateException( "field declared twice: " + field.getName() + " in: " + getClass().getName() );

      Storable storable = field.getAnnotation( Storable.class );

      if( storable == null )
        continue;

      String storedName = setFieldValue( field, storable );

      if( isEmpty( scope ) )
        continue;

      setFullField( field, scope, storedName );
      }
    }

  /**
   * With scope "flow" and stored name "graph", a public field graphFull would receive
   * "flow.graph"; a missing Full field is silently ignored.
   */
  private void setFullField( Field field, String scope, String storedName )
    {
    String fullFieldName = field.getName() + FULL;
    String fullFieldValue = null;

    try
      {
      Field fullField = getClass().getField( fullFieldName );

      if( Modifier.isStatic( fullField.getModifiers() ) || !Modifier.isPublic( fullField.getModifiers() ) )
        return;

      fullFieldValue = scope + "." + storedName;

      fullField.set( this, fullFieldValue );
      }
    catch( NoSuchFieldException exception )
      {
      // not a full field
      }
    catch( IllegalAccessException exception )
      {
      LOG.error( "unable to update full field: {}, with value: {}", fullFieldName, fullFieldValue );
      }
    }

  private String setFieldValue( Field field, Storable storable )
    {
    try
      {
      // A field that already holds a non-empty value keeps it and reports it as the stored name.
      String foundName = (String)field.get( this );

      if( !isEmpty( foundName ) )
        return foundName;

      String storedName = getName( field, storable );

      field.set( this, storedName );

      return storedName;
      }
    catch( IllegalAccessException exception )
      {
      LOG.warn( "unable to set schema type: {}, field: {}", getClass().getName(), field.getName() );
      return null;
      }
    }

  private String getName( Field field, Storable annotation )
    {
    // annotation name elements take precedence over the field name
    String name = field.getName();

    if( annotation == null || annotation.nameElements().length == 0 )
      return name;

    return StringUtil.join( annotation.nameElements(), annotation.nameDelim() );
    }
  }
