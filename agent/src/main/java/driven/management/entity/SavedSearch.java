/*
 * SavedSearch stores a named search: its search parameters, a view type with view parameters,
 * visibility flags, and creation, modification and deletion details. newSearch sets up a new one
 * for a user with a fresh id and empty parameter maps, and the JSON creator restores stored ones.
 * As in Connection and Team, equality depends only on the inherited isEmpty flag and the id, and
 * EMPTY is the placeholder returned by emptyObject.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonIgnore;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SavedSearch extends Entity {
  public static final SavedSearch EMPTY = new SavedSearch();
  final String name;
  final Map<String, Object> searchParams;
  final String createdById;
  final Date created;
  final Date lastModified;
  final String lastModifiedById;
  /**
   * A Date rather than a flag; newSearch leaves it null.
   */
  final Date deleted;
  final String viewType;
  final Map<String, Object> viewParams;
  /**
   * Boxed, so it may be null when read from JSON; newSearch sets it to FALSE.
   */
  final Boolean publicAccess;
  /**
   * Primitive, so it can never be null; the EMPTY instance sets it to false.
   */
  final boolean shared;

  @JsonCreator
  public SavedSearch(@JsonProperty("id") String id,
                   @JsonProperty("name") String name,
                   @JsonProperty("searchParams")   Map<String, Object> searchParams,
                   @JsonProperty("createdById")    String createdById,
                   @JsonProperty("created")        Date created,
                   @JsonProperty("lastModified")   Date lastModified,
                   @JsonProperty("lastModifiedById") String lastModifiedById,
                   @JsonProperty("deleted")        Date deleted,
                   @JsonProperty("viewType")       String viewType,
                   @JsonProperty("viewParams")     Map<String, Object> viewParams,
                   @JsonProperty("publicAccess")   Boolean publicAccess,
                   @JsonProperty("shared")   boolean shared
                  )
  {
    super(id, Entity.Type.savedSearch);
    this.name             = name;
    this.searchParams       = searchParams;
    this.createdById      = createdById;
    this.created          = created;
    this.lastModified     = lastModified;
    this.lastModifiedById = lastModifiedById;
    this.deleted          = deleted;
    this.viewType         = viewType;
    this.viewParams       = viewParams;
    this.publicAccess     = publicAccess;
    this.shared           = shared;
  }

  private SavedSearch() {
    this.name             = null;
    this.searchParams       = null;
    this.createdById      = null;
    this.created          = null;
    this.lastModified     = null;
    this.lastModifiedById = null;
    this.deleted          = null;
    this.viewType         = null;
    this.viewParams       = null;
    this.publicAccess     = null;
    this.shared           = false;
  }

  /**
   * One Date serves as both created and lastModified; lastModifiedById and deleted start null,
   * both maps start empty and mutable, and the search is neither public nor shared.
   */
  public static SavedSearch newSearch(String name, String userId, String viewType) {
    Date creationDate = new Date();

    return new SavedSearch(newId(), name , new HashMap<>(), userId, creationDate, creationDate,
         null, null, viewType, new HashMap<>(), Boolean.FALSE, false);
  }

  public String getName() {
    return name;
  }

  public Map<String, Object> getSearchParams() {
    return searchParams;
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

  public Date getDeleted() {
    return deleted;
  }

  public String getLastModifiedById() {
    return lastModifiedById;
  }

  public String getViewType() {
    return viewType;
  }

  public Map<String, Object> getViewParams() {
    return viewParams;
  }

  public Boolean getPublicAccess() {
    return publicAccess;
  }

  public boolean getShared() { return shared; }


  @Override @JsonIgnore
  public boolean equals(Object o) {
    if (!(o instanceof SavedSearch))
      return false;

    if (isEmpty && ((SavedSearch) o).isEmpty)
      return true;

    if (isEmpty || ((SavedSearch) o).isEmpty)
      return false;

    return getId().equals(((SavedSearch) o).getId());
  }

  @Override
  public SavedSearch emptyObject() {
    return EMPTY;
  }
}
