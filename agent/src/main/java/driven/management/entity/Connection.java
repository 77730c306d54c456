/*
 * Connection holds a named, typed connection definition: free-form base parameters, a list of
 * per-team parameter maps, and who created and last modified it and when. newConnection builds a
 * fresh one with a new id, empty mutable collections and matching created and lastModified times,
 * while the JSON creator rebuilds stored ones field by field. Equality rests on the inherited
 * isEmpty flag and the id, not on the other fields, and EMPTY is what emptyObject hands back.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonIgnore;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Connection extends Entity {
  public static final Connection EMPTY = new Connection();
  final String connType;
  final String name;
  final String description;
  /**
   * Open map of parameters; newConnection starts it as an empty HashMap so callers can fill it in
   * place.
   */
  final Map<String, Object> baseParams;
  final String createdById;
  final Date created;
  final Date lastModified;
  final String lastModifiedById;
  /**
   * Each element is a map of parameters; newConnection starts with an empty ArrayList.
   */
  final List<Map<String, Object>> teamParams;

  @JsonCreator
  public Connection(@JsonProperty("id")             String id,
                    @JsonProperty("name")           String name,
                    @JsonProperty("connType")       String connType,
                    @JsonProperty("baseParams")     Map<String, Object>     baseParams,
                    @JsonProperty("description")    String description,
                    @JsonProperty("createdById")    String createdById,
                    @JsonProperty("created")        Date created,
                    @JsonProperty("lastModified")   Date lastModified,
                    @JsonProperty("lastModifiedById") String lastModifiedById,
                    @JsonProperty("teamParams")     List<Map<String, Object>> teamParams)
  {
    super(id, Entity.Type.connection);
    this.name = name;
    this.connType = connType;
    this.description = description;
    this.baseParams = baseParams;
    this.createdById = createdById;
    this.created = created;
    this.lastModified = lastModified;
    this.lastModifiedById = lastModifiedById;
    this.teamParams = teamParams;
  }

  private Connection() {
    this.name = null;
    this.connType = null;
    this.description = null;
    this.baseParams = null;
    this.createdById = null;
    this.created = null;
    this.lastModified = null;
    this.lastModifiedById = null;
    this.teamParams = null;
  }

  /**
   * One Date serves as both created and lastModified, so a new connection reads as never edited;
   * lastModifiedById stays null until a later change supplies it.
   */
  public static Connection newConnection(String name, String connType, String description, String userId) {
    Date creationDate = new Date();
    return new Connection(newId(), name, connType, new HashMap<>(), description, userId, creationDate, creationDate,
        null, new ArrayList<>());
  }


  public String getName() {
    return name;
  }

  public String getConnType() {
    return connType;
  }

  public String getDescription() {
    return description;
  }

  public Map<String, Object> getBaseParams() {
    return baseParams;
  }

  public String getCreatedById() {
    return createdById;
  }

  public Date getCreated() {
    return created;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public String getLastModifiedById() {
    return lastModifiedById;
  }

  public List<Map<String, Object>> getTeamParams() {
    return teamParams;
  }

  @Override
  @JsonIgnore
  public boolean equals(Object o) {
    if (!(o instanceof Connection))
      return false;

    if (isEmpty && ((Connection) o).isEmpty)
      return true;

    if (isEmpty || ((Connection) o).isEmpty)
      return false;

    return getId().equals(((Connection) o).getId());
  }

  @Override
  public Connection emptyObject() {
    return EMPTY;
  }

}
