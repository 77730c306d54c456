/*
 * Stored property names for an audit record, with modifiedDate stored as a Long and
 * modifiedProperties as a string map; AppSchema builds one scoped by its modified field.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class AuditRecordSchema extends BaseSchema
  {
  public static final AuditRecordSchema Audit = new AuditRecordSchema();

  @Storable(storeType = Long.class)
  public String modifiedDate;

  @Storable
  public String modifiedBy;

  @Storable(mapOf = String.class)
  public String modifiedProperties;

  private AuditRecordSchema()
    {
    }

  public AuditRecordSchema( String scope )
    {
    super( scope );
    }
  }
