/*
 * Stored property names for a task attempt. The shared Attempt instance has no scope, while the
 * public constructor passes one to BaseSchema for Full fields, of which this class declares none.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class AttemptSchema extends BaseSchema
  {
  public static final AttemptSchema Attempt = new AttemptSchema();

  @Storable
  public String attemptID;

  @Storable(storeType = Long.class)
  public String duration;

  @Storable
  public String status;

  @Storable
  public String taskStatus;

  @Storable
  public String trackerURL;

  @Storable
  public String processHostname;

  private AttemptSchema()
    {
    }

  public AttemptSchema( String named )
    {
    super( named );
    }
  }
