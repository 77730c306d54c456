package driven.management.entity;

import driven.common.util.IDUtil;
import driven.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The base of the server's account records: an id and the record's type. The EMPTY placeholder of
 * each record type is built with the no-argument constructor and is the only empty one.
 */
public abstract class Entity {

  public enum Type {
    app, key, license, relation, connection, invitation, ticket, user, team, savedSearch
  }

  protected String id;
  /**
   * Null only on the empty placeholder.
   */
  final Type type;
  final boolean isEmpty;

  /**
   * Only for the EMPTY placeholder; the id and type stay null.
   */
  protected Entity() {
    this.id = null;
    this.type = null;
    this.isEmpty = true;
  }

  protected Entity(String id, Type type) {
    this.id = id;
    this.type = type;
    this.isEmpty = false;
  }

  /**
   * A new id of 32 upper-case hex digits.
   */
  public static String newId() {
    return IDUtil.createUniqueID().toUpperCase();
  }

  public String getId() {
    return id;
  }

  /**
   * Type and emptiness are left out of the JSON; the id is written.
   */
  @JsonIgnore
  public Type getType() {
    return type;
  }

  @JsonIgnore
  public boolean isEmpty() {
    return isEmpty;
  }

  @JsonIgnore
  public abstract Entity emptyObject();
}
