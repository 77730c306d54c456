/*
 * Stored property names for an element graph as lists of vertices and edges. The companion types
 * are built without a scope, while the scoped constructor lets FlowSchema name its graph.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class ElementGraphSchema extends BaseSchema
  {
  public static final ElementGraphSchema ElementGraph = new ElementGraphSchema();

  @Storable(listOf = VertexSchema.class)
  public String vertices;
  public VertexSchema verticesType = new VertexSchema();

  @Storable(listOf = EdgeSchema.class)
  public String edges;

  public EdgeSchema edgesType = new EdgeSchema();

  public ElementGraphSchema()
    {
    }

  public ElementGraphSchema( String scope )
    {
    super( scope );
    }
  }
