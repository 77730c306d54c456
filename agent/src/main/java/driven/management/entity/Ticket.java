/*
 * Ticket tracks an open or closed state for another entity, referenced by its id. create opens a
 * ticket with a new id, and markClosed returns a copy with open false, the same id, entity and
 * creation time, and modified set to now.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Ticket extends Entity {
  final String entityId;
  final Boolean open;
  final Date created;
  final Date modified;

  @JsonCreator
  public Ticket(@JsonProperty("id") String id,
                @JsonProperty("entityId") String entityId,
                @JsonProperty("open") Boolean open,
                @JsonProperty("created") Date created,
                @JsonProperty("modified") Date modified) {
    super(id, Entity.Type.ticket);
    this.entityId = entityId;
    this.open     = open;
    this.created  = created;
    this.modified = modified;
  }

  public Ticket() {
    this.entityId     = null;
    this.open         = null;
    this.created      = null;
    this.modified     = null;
  }

  public static Ticket create(Entity entity) {
    // created and modified come from two separate Date calls, so they may differ by a millisecond.
    return new Ticket(newId(), entity.getId(), true, new Date(), new Date());
  }

  public static Ticket markClosed(Ticket ticket) {
    return new Ticket(ticket.getId(), ticket.getEntityId(), false, ticket.getCreated(), new Date());
  }

  @Override
  public String getId() {
    return id;
  }

  public String getEntityId() {
    return entityId;
  }

  public Boolean getOpen() {
    return open;
  }

  public Date getCreated() {
    return created;
  }

  public Date getModified() {
    return modified;
  }

  /**
   * Declared after the constructors; this is the instance emptyObject returns.
   */
  public static final Ticket EMPTY = new Ticket();

  @Override
  public Entity emptyObject() {
    return EMPTY;
  }
}
