/*
 * Common stored property names for graph elements: a required id, a trace stored as
 * ElementTraceSchema and properties stored as AnnotationPropertySchema. Its public constructors
 * let PipeSchema extend it.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class ElementSchema extends BaseSchema
  {
  public static final ElementSchema Element = new ElementSchema();

  @Storable(nullAllowed = false)
  public String id;

  @Storable(storeType = ElementTraceSchema.class)
  public String trace;

  public ElementTraceSchema traceType = new ElementTraceSchema();

  @Storable(storeType = AnnotationPropertySchema.class)
  public String properties;

  public ElementSchema()
    {
    }

  public ElementSchema( String scope )
    {
    super( scope );
    }
  }
