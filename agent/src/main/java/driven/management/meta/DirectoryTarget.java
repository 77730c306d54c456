package driven.management.meta;

import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.TapSchema;

/**
 * Directory query fields; toString yields the schema field name used in queries.
 */
public enum DirectoryTarget
  {
    /** To id field. */
    ID( ProcessSchema.Process.id ),
    /** To uri field. */
    URI( TapSchema.Tap.uri ),
    /** To owner field. */
    OWNER( AppSchema.App.owner ),
    /** To protocol field. */
    PROTOCOL( TapSchema.Tap.protocol ),
    /** To tapType field. */
    TAP_TYPE( TapSchema.Tap.tapType ),
    /** To schemeType field. */
    SCHEME_TYPE( TapSchema.Tap.schemeType ),
    /** To tags field. */
    TAG ( TapSchema.Tap.tags );

  /**
   * String value of the DirectoryTarget.
   */
  final String value;

  /**
   * Constructor DirectoryTarget creates a new DirectoryTarget instance.
   *
   * @param value of type String
   */
  DirectoryTarget( String value )
    {
    this.value = value;
    }

  @Override
  public String toString()
    {
    return value;
    }
  }
