/*
 * Invitation ties a user to a team and records who issued it. The accepted field carries its
 * state: create leaves it null, and accept and decline each return a new invitation with the same
 * id, user, creator, team and creation time, accepted set to true or false and modified stamped
 * now. check decides whether a given user is the one invited.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Invitation extends Entity {

  final String userId;
  final String creatorId;
  final String teamId;
  /**
   * Null until answered; true after accept, false after decline.
   */
  final Boolean accepted;
  final Date created;
  final Date modified;

  @JsonCreator
  public Invitation(@JsonProperty("id") String id,
                    @JsonProperty("userId") String userId,
                    @JsonProperty("creatorId") String creatorId,
                    @JsonProperty("teamId") String teamId,
                    @JsonProperty("accepted") Boolean accepted,
                    @JsonProperty("created") Date created,
                    @JsonProperty("modified") Date modified)
  {
    super(id, Entity.Type.invitation);
    this.userId    = userId;
    this.creatorId = creatorId;
    this.teamId    = teamId;
    this.accepted  = accepted;
    this.created   = created;
    this.modified  = modified;
  }

  public Invitation() {
    this.userId    = null;
    this.creatorId = null;
    this.teamId    = null;
    this.accepted  = null;
    this.created   = null;
    this.modified  = null;
  }

  /**
   * Only the ids of the three entities are kept; modified stays null until the invitation is
   * answered.
   */
  public static Invitation create(User user, User creator, Team team) {
    return new Invitation(newId(), user.getId(), creator.getId(), team.getId(), null, new Date(), null);
  }

  public static Invitation accept(Invitation invitation) {
    return new Invitation(invitation.getId(), invitation.getUserId(), invitation.getCreatorId(),
        invitation.getTeamId(), true, invitation.getCreated(), new Date());
  }

  public static Invitation decline(Invitation invitation) {
    return new Invitation(invitation.getId(), invitation.getUserId(), invitation.getCreatorId(),
        invitation.getTeamId(), false, invitation.getCreated(), new Date());
  }

  /**
   * True only for a non-empty user whose id matches the invited user id, and only when a team id
   * is present.
   */
  public boolean check(User user) {
    return !user.isEmpty() && user.getId().equals(userId) && teamId != null;
  }

  public String getUserId() {
    return userId;
  }

  public String getCreatorId() {
    return creatorId;
  }

  public String getTeamId() {
    return teamId;
  }

  public Boolean getAccepted() {
    return accepted;
  }

  public Date getCreated() {
    return created;
  }

  public Date getModified() {
    return modified;
  }

  /**
   * Declared after the constructors, yet still built once by the public no-arg constructor during
   * static initialisation.
   */
  public static final Invitation EMPTY = new Invitation();

  @Override
  public Entity emptyObject() {
    return EMPTY;
  }
}
