/*
 * Stored property names for a part: an id plus size, blockSize, numBlocks, replication and
 * modifiedTime, each stored as a Long.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class PartsSchema extends BaseSchema
  {
  public static final PartsSchema Part = new PartsSchema();

  @Storable
  public String id;

  @Storable(storeType = Long.class)
  public String size;

  @Storable(storeType = Long.class)
  public String blockSize;

  @Storable(storeType = Long.class)
  public String numBlocks;

  @Storable(storeType = Long.class)
  public String replication;

  @Storable(storeType = Long.class)
  public String modifiedTime;

  }
