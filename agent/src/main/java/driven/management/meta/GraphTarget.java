package driven.management.meta;

import driven.management.schema.ProcessSchema;

/**
 * Enum GraphTarget identifies the target field in a map query, when selecting a specific graph structure.
 */
public enum GraphTarget
  {
    /** To the id field. */
    ID( ProcessSchema.Process.id );

  /**
   * String value of the GraphTarget.
   */
  final String value;

  /**
   * Constructor GraphTarget creates a new GraphTarget instance.
   *
   * @param value of type String
   */
  GraphTarget( String value )
    {
    this.value = value;
    }

  @Override
  public String toString()
    {
    return value;
    }
  }
