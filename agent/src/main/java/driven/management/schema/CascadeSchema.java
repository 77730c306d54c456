/*
 * Stored property names for a cascade, with required parents and children relation lists. Each
 * companion RelationsSchema is built after BaseSchema has named its field, so it gets "parents" or
 * "children" as its scope.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class CascadeSchema extends ProcessSchema
  {
  public static final CascadeSchema Cascade = new CascadeSchema();

  @Storable(nullAllowed = false, listOf = RelationsSchema.class)
  public String parents;

  public RelationsSchema parentsType = new RelationsSchema( parents );

  @Storable(nullAllowed = false, listOf = RelationsSchema.class)
  public String children;

  public RelationsSchema childrenType = new RelationsSchema( children );

  @Storable(storeType = Long.class)
  public String childCount;
  }
