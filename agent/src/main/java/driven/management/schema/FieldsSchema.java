/*
 * Stored property names describing a field declaration: its kind, names, types and comparators,
 * with types and comparators as string lists.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.management.schema.annotation.TermDescription;

public class FieldsSchema extends BaseSchema
  {
  public static final FieldsSchema Fields = new FieldsSchema();

  @Storable
  public String kind;

  /**
   * Entries in this list may be String or Integer values.
   */
  @Storable(listOfAny = {String.class, Integer.class})
  public String names;

  @TermDescription("A list of class names that represent the types in the give fields")
  @Storable(listOf = String.class)
  public String types;

  @TermDescription("A list of Comparator class names used to compare values in the given field position")
  @Storable(listOf = String.class)
  public String comparators;

  public FieldsSchema()
    {
    }

  public FieldsSchema( String scope )
    {
    super( scope );
    }
  }
