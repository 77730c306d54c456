/*
 * Binding records a link from an app id to another entity, with that entity's id, its type and a
 * creation time. Its id is derived, not drawn fresh: both create overloads XOR the app id and
 * entity id as hex numbers, so the same pair always yields the same binding id. The index value
 * lives only in memory, set by create and left out of JSON. EMPTY is what emptyObject hands back.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonIgnore;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;
import java.util.Date;

public class Binding extends Entity {
  public static final Binding EMPTY = new Binding();
  final String appId;
  final String entityId;
  final Type entityType;
  final Date created;
  /**
   * Not final and not a creator argument, so only create sets it; a binding read back from JSON
   * has a null index.
   */
  @JsonIgnore String index;

  @JsonCreator
  public Binding(
      @JsonProperty("id") String id,
      @JsonProperty("appId") String appId,
      @JsonProperty("entityId") String entityId,
      @JsonProperty("entityType") Type entityType,
      @JsonProperty("created") Date created) {
    // The binding itself is typed as app; the bound entity's type is kept separately in
    // entityType.
    super(id, Entity.Type.app);
    this.appId = appId;
    this.entityId = entityId;
    this.entityType = entityType;
    this.created = created;
  }

  private Binding() {
    this.appId = null;
    this.entityId = null;
    this.entityType = null;
    this.created = null;
    this.index = null;
  }

  public static Binding create(String appId, Entity entity, String index) {
    // Both ids must be hex strings or BigInteger throws NumberFormatException. Example: app "0F"
    // and entity "F0" give 0x0F ^ 0xF0 = 0xFF, id "FF". Leading zeros vanish, and two equal ids
    // give "0".
    BigInteger idInt = new BigInteger(appId, 16).xor(new BigInteger(entity.getId(), 16));
    String idStr = idInt.toString(16).toUpperCase();
    Binding binding = new Binding(idStr, appId, entity.getId(), entity.getType(), new Date());
    binding.index = index;
    return binding;
  }
  /**
   * Same id derivation as the overload above, for callers holding only the entity's id and type.
   */
  public static Binding create(String appId, String entityId, Type entityType, String index) {
    BigInteger idInt = new BigInteger(appId, 16).xor(new BigInteger(entityId, 16));
    String idStr = idInt.toString(16).toUpperCase();
    Binding binding = new Binding(idStr, appId, entityId, entityType, new Date());
    binding.index = index;
    return binding;
  }

  @Override
  public Binding emptyObject() {
    return EMPTY;
  }

  public String getAppId() {
    return appId;
  }

  public String getEntityId() {
    return entityId;
  }

  public Type getEntityType() {
    return entityType;
  }

  public Date getCreated() {
    return created;
  }

  @JsonIgnore
  public String getIndex() {
    return index;
  }

  @JsonIgnore
  @Override
  public String toString() {
    return "Binding{" +
        "appId='" + appId + '\'' +
        ", entityId='" + entityId + '\'' +
        ", entityType=" + entityType +
        ", created=" + created +
        '}';
  }
}
