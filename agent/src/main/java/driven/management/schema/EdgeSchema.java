/*
 * Stored property names for a graph edge. id, graphType, sourceID and targetID are marked as not
 * allowing null, and the three resolved field sets are stored as nested FieldsSchema objects.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class EdgeSchema extends BaseSchema
  {
  public static final EdgeSchema Edge = new EdgeSchema();

  @Storable(storeType = Boolean.class)
  public String logicalEdge;

  @Storable(nullAllowed = false)
  public String id;

  @Storable(nullAllowed = false)
  public String graphType;

  @Storable
  public String edgeType;

  @Storable(nullAllowed = false)
  public String sourceID;

  @Storable(nullAllowed = false)
  public String targetID;

  @Storable(storeType = FieldsSchema.class)
  public String resultResolved;

  @Storable(storeType = FieldsSchema.class)
  public String argumentResolved;

  @Storable(storeType = FieldsSchema.class)
  public String declaredResolved;

  /**
   * Stored as an Integer, though the Java field holds only its name.
   */
  @Storable(storeType = Integer.class)
  public String ordinal;

  @Storable
  public String role;

  @Storable
  public String spliceInputType;
  }
