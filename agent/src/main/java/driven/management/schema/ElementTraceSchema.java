/*
 * Stored property names for an element trace: className, methodName and source, all plain strings.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class ElementTraceSchema extends BaseSchema
  {
  public static final ElementTraceSchema ElementTrace = new ElementTraceSchema();

  @Storable
  public String className;

  @Storable
  public String methodName;

  @Storable
  public String source;
  }
