/*
 * Team holds a team's name, description, leader, creation time, lists of external links and
 * message rules, and visibility, discoverability and deletion flags. newTeam builds real teams
 * with fresh ids, while makeUsersTeam and makeAllTeam build two pseudo-teams with fixed ids that
 * isUsersTeamId and isAllTeamId recognise. Equality rests on the inherited isEmpty flag and the
 * id, and isLeader compares a user against the stored leader id.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonIgnore;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Team extends Entity {
  public static final Team EMPTY = new Team();
  final String name;
  final String description;
  final String leaderId;
  final Date created;
  final List<Map<String,String>> externalLinks;
  final List<Map<String,String>> messageRules;
  final Boolean appVisibility;
  final Boolean appDiscoverability;
  final Boolean deleted;

  public static final String DEFAULT_TEAM_ID =   "000000009D0147679D34B0BA00000000";
  public static final String DEFAULT_TEAM_NAME = "Default";
  public static final String DEFAULT_TEAM_DESC = "The default team for apps without an API key";

  @JsonCreator
  public Team(@JsonProperty("id") String id,
                   @JsonProperty("name") String name,
                   @JsonProperty("description") String description,
                   @JsonProperty("leaderId") String leaderId,
                   @JsonProperty("created") Date created,
              @JsonProperty("externalLinks") List<Map<String,String>> externalLinks,
              @JsonProperty("messageRules") List<Map<String,String>> messageRules,
              @JsonProperty("appVisibility") Boolean appVisibility,
              @JsonProperty("appDiscoverability") Boolean appDiscoverability,
              @JsonProperty("deleted") Boolean deleted)
  {
    super(id, Type.team);
    this.name = name;
    this.description = description;
    this.leaderId = leaderId;
    this.created = created;
    this.externalLinks = externalLinks;
    this.messageRules = messageRules;
    this.appVisibility = appVisibility;
    this.appDiscoverability = appDiscoverability;
    this.deleted = deleted;
  }

  private Team() {
    this.name = null;
    this.description = null;
    this.leaderId = null;
    this.created = null;
    this.externalLinks = null;
    this.messageRules = null;
    this.appVisibility = null;
    this.appDiscoverability = null;
    // Unlike every other field here, deleted is set to false, not null.
    this.deleted = false;
  }

  /**
   * Leader, description and all three flags stay null; both lists start empty and mutable.
   */
  public static Team newTeam(String name) {
    return new Team(newId(), name, null, null, new Date(), new ArrayList<>(), new ArrayList<>(), null, null, null);
  }

  /**
   * Still leaves leaderId null; the three flags are passed through as given, nulls included.
   */
  public static Team newTeam(String name, String description, Boolean appVisibility, Boolean appDiscoverability, Boolean deleted) {
    return new Team(newId(), name, description, null, new Date(), new ArrayList<>(), new ArrayList<>(), appVisibility, appDiscoverability, deleted);
  }

  /**
   * isUsersTeamId calls equals on its argument, so the id must not be null.
   */
  static final String USERS_TEAM_FAKE_ID = "0";
  public static boolean isUsersTeamId(String id) {
    return id.equals(USERS_TEAM_FAKE_ID);
  }

  /**
   * The creation time is the epoch, Date(0), not a real creation time; isUsersTeamId recognises
   * this team's id.
   */
  public static Team makeUsersTeam() {
    return new Team(USERS_TEAM_FAKE_ID, "My teams", null, null, new Date(0),  new ArrayList<>(), new ArrayList<>(), null, null, null);
  }

  static final String ALL_TEAM_FAKE_ID = "all";
  public static boolean isAllTeamId(String id) {
    return id.equals(ALL_TEAM_FAKE_ID);
  }

  /**
   * Same shape as makeUsersTeam but with id "all"; isAllTeamId recognises it and, like
   * isUsersTeamId, throws on a null id.
   */
  public static Team makeAllTeam() {
    return new Team(ALL_TEAM_FAKE_ID, "All teams", null, null, new Date(0),  new ArrayList<>(), new ArrayList<>(), null, null, null);
  }

  public String getName() {
    return name;
  }

  public String getDescription() { return description; };

  public String getLeaderId() {
    return leaderId;
  }

  public Date getCreated() {
    return created;
  }

  public List<Map<String, String>> getExternalLinks() {
    return externalLinks;
  }

  public List<Map<String, String>> getMessageRules() {
    return messageRules;
  }

  public Boolean getAppVisibility() {
    return appVisibility;
  }

  public Boolean getAppDiscoverability() {
    return appDiscoverability;
  }

  public Boolean getDeleted() {
    return deleted;
  }

  @Override @JsonIgnore
  public boolean equals(Object o) {
    if (!(o instanceof Team))
      return false;

    if (isEmpty && ((Team) o).isEmpty)
      return true;

    if (isEmpty || ((Team) o).isEmpty)
      return false;

    return getId().equals(((Team) o).getId());
  }

  @Override
  public Team emptyObject() {
    return EMPTY;
  }


  @JsonIgnore
  public boolean isLeader(User user) {
    if (user.isEmpty() || user.getId() == null || getLeaderId() == null)
      return false;

    return user.getId().equals(getLeaderId());
  }
}
