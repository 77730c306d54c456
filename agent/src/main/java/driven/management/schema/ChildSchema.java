/*
 * Adds a required parents relation list to process schemas; parentsType is built with the scope
 * "parents", and the protected constructor lets subclasses extend it.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class ChildSchema extends ProcessSchema
  {
  public static final ChildSchema ProcessChild = new ChildSchema();

  @Storable(nullAllowed = false, listOf = RelationsSchema.class)
  public String parents;

  public RelationsSchema parentsType = new RelationsSchema( parents );

  protected ChildSchema()
    {
    }
  }
