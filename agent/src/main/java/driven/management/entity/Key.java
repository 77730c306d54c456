/*
 * Key is an entity whose id is the key value itself, tied to its owner by the owner's id and type.
 * createKey either draws a new id through newId or takes a caller-supplied key string; both leave
 * deactivated null.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonProperty;

public class Key extends Entity {

  final String entityId;
  final Entity.Type entityType;
  final Boolean deactivated;

  @JsonCreator
  public Key(@JsonProperty("id") String id,
             @JsonProperty("entityId") String entityId,
             @JsonProperty("entityType") Type entityType,
             @JsonProperty("deactivated") Boolean deactivated
             ) {
    // The key's own type is always key; the owner's type goes to entityType.
    super(id, Entity.Type.key);
    this.entityId     = entityId;
    this.entityType   = entityType;
    this.deactivated  = deactivated;
  }

  public static final Key EMPTY = new Key();

  private Key(){
    this.entityId     = null;
    this.entityType   = null;
    this.deactivated  = null;
  }

  public static Key createKey(Entity identity) {
    return createKey(newId(), identity);
  }

  /**
   * identity must not be null; only its id and type are copied.
   */
  public static Key createKey(String key, Entity identity) {
    return new Key(key, identity.getId(), identity.getType(), null);
  }

  public String getEntityId() {
    return entityId;
  }

  public Type getEntityType() {
    return entityType;
  }

  @Override
  public Key emptyObject() {
    return EMPTY;
  }

  public Boolean getDeactivated() {
    return deactivated;
  }
}
