/*
 * Stored property names for a flow node: annotation and descriptor maps, ordinal, kind, a
 * synthetic flag, a status URL and its element graph.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.management.schema.annotation.TermDescription;

public class NodeSchema extends ChildSchema
  {
  public static final NodeSchema Node = new NodeSchema();

  @Storable(mapOf = String.class)
  public String processAnnotations;

  @Storable(mapOfListOf = String.class)
  public String flowNodeDescriptor;

  @Storable(storeType = Integer.class)
  public String ordinal;

  @Storable
  public String kind;

  @TermDescription("True if the node was fabricated for a Cascading 2.x application.")
  @Storable(storeType = Boolean.class)
  public String isSynthetic;

  @Storable
  public String statusURL;

  @Storable(storeType = ElementGraphSchema.class)
  public String graph;

  /**
   * Unlike FlowSchema's graphType, this one is built without a scope.
   */
  public ElementGraphSchema graphType = new ElementGraphSchema();

  private NodeSchema()
    {
    }
  }
