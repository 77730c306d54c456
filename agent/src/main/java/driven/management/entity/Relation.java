/*
 * Relation links a left entity to a right entity by id and type, with a creation time. Outside
 * JSON, the two public create overloads are the only way to build one: each pairs a user or a
 * saved search on the left with a team on the right and goes through createRelation, which draws a
 * fresh id and stamps the date.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Relation extends Entity {
  public static final Relation EMPTY = new Relation();
  final String leftId;
  final Entity.Type leftType;
  final String rightId;
  final Entity.Type rightType;
  final Date created;

  @JsonCreator
  public Relation(
      @JsonProperty("id") String          id,
      @JsonProperty("leftId")   String    leftId,
      @JsonProperty("leftType") Type      leftType,
      @JsonProperty("rightId")  String    rightId,
      @JsonProperty("rightType") Type     rightType,
      @JsonProperty("created") Date       created)
  {
    super(id, Entity.Type.relation);
    this.leftId    = leftId;
    this.leftType  = leftType;
    this.rightId   = rightId;
    this.rightType = rightType;
    this.created   = created;
  }

  private Relation() {
    this.leftId    = null;
    this.leftType  = null;
    this.rightId   = null;
    this.rightType = null;
    this.created   = null;
  }

  public static Relation create(User user, Team team) {
    return createRelation(user, team);
  }

  public static Relation create(SavedSearch view, Team team) {
    return createRelation(view, team);
  }

  /**
   * Private, so only the pairings offered by the public overloads can be made here; both arguments
   * must be non-null since their ids and types are read.
   */
  private static Relation createRelation(Entity identity, Entity peer) {
    return new Relation(newId(), identity.getId(), identity.getType(), peer.getId(), peer.getType(), new Date());
  }


  @Override
  public Relation emptyObject() {
    return EMPTY;
  }

  public String getLeftId() {
    return leftId;
  }

  public Type getLeftType() {
    return leftType;
  }

  public String getRightId() {
    return rightId;
  }

  public Type getRightType() {
    return rightType;
  }

  public Date getCreated() {
    return created;
  }
}
