/*
 * Converts dotted or colon-separated attribute names into Java field names and checks them by
 * reflection. createMetaMapping checks a name against the declared fields of given mapping
 * classes. validate checks a value against a public field of the running subclass, allowing null
 * only on NullAllowed fields. Every mismatch raises DrivenException.
 */
package driven.management.meta;

import driven.DrivenException;

import java.lang.reflect.Field;

public abstract class MetaBase
  {

  public static String[] getAttribNameComponents( String attribName )
    {
    // Splits on every dot, so "a.b.c" gives three parts. Unlike the field-name conversion, this
    // does not reject such names.
    return attribName.split( "\\." );
    }

  static String makeFieldNameFromAttribName( String attribName )
    {
    // "step.tuplesRead" becomes "stepTuplesRead" and "a:b" becomes "aB". A name with neither
    // separator is returned unchanged.
    if( ( attribName.indexOf( '.' ) != -1 || attribName.indexOf( ':' ) != -1 ) )
      {
      // The dot wins when both separators are present, so "a.b:c" becomes "aB:c".
      String[] parts = attribName.indexOf( '.' ) != -1 ? attribName.split( "\\." ) : attribName.split( ":" );

      // Rejects "a.b.c" (three parts) and "a." (split drops the empty tail, leaving one part).
      if( parts.length != 2 || parts[ 1 ].length() == 0 )
        throw new DrivenException( String.format( "Invalid field name definition '%s'", attribName ) );

      attribName = parts[ 0 ] + parts[ 1 ].toUpperCase().charAt( 0 ) + parts[ 1 ].substring( 1 );
      }

    return attribName;
    }

  public static String createMetaMapping( String attribName, Class... mappingClasses )
    {
    // We need to verify that the provided mapping is correct so that we don't have problems later on
    String fieldName = makeFieldNameFromAttribName( attribName );

    try
      {
      // getDeclaredField sees only fields declared on each class itself, not inherited ones. Every
      // class must declare the field.
      for( Class mappingClass : mappingClasses )
        mappingClass.getDeclaredField( fieldName );
      }
    catch( NoSuchFieldException e )
      {
      throw new DrivenException( String.format( "Data model mapping is not correct for field '%s'", fieldName ) );
      }
    // Returns the attribute name as given, not the converted field name.
    return attribName;
    }

  public Object validate( String attribName, Object val )
    {
    Class clazz = getClass();
    Field field;

    try
      {
      // getField finds public fields only, including inherited ones.
      field = clazz.getField( makeFieldNameFromAttribName( attribName ) );
      }
    catch( NoSuchFieldException e )
      {
      throw new DrivenException( String.format( "Metadata validation failure. No such attribute '%s' in class '%s'", attribName, clazz.getName() ) );
      }

    if( val == null )
      {
      if( !field.isAnnotationPresent( NullAllowed.class ) )
        throw new DrivenException( String.format( "Metadata validation failure. Null value not allowed on attribute '%s' of class '%s'", attribName, clazz.getName() ) );
      }
    else if( !field.getType().isAssignableFrom( val.getClass() ) )
      throw new DrivenException( String.format( "Metadata validation failure. Incompatible data type encountered for attribute '%s' of class '%s'", attribName, clazz.getName() ) );

    return val;
    }
  }
