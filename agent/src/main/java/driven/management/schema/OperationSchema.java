/*
 * Stored property names for an operation: its type, a FieldsSchema field declaration and an
 * ElementTraceSchema trace.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class OperationSchema extends BaseSchema
  {
  public static final OperationSchema Operation = new OperationSchema();

  @Storable
  public String type;

  @Storable(storeType = FieldsSchema.class)
  public String fieldDeclaration;

  @Storable(storeType = ElementTraceSchema.class)
  public String trace;
  }
