/*
 * User carries an account's name, hash and email, its admin, password-change, external and
 * deactivation flags, an external id and its timestamps, all rebuilt from JSON by the creator. It
 * offers no factory methods; EMPTY, built by the private constructor, is the placeholder returned
 * by emptyObject.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class User extends Entity {
  public static final User EMPTY = new User();
  final String name;
  final String hash;
  final String email;
  final Boolean isAdmin;
  final Boolean mustChangePassword;
  final Date created;
  final Date modified;
  final Date lastLogin;
  final String externalId;
  final Boolean isExternal;
  final Boolean deactivated;

  /**
   * The creator reads isExternal from the JSON key "external"; every other key matches its field
   * name.
   */
  @JsonCreator
  public User(@JsonProperty("id") String id,
              @JsonProperty("name") String name,
              @JsonProperty("hash") String hash,
              @JsonProperty("email") String email,
              @JsonProperty("isAdmin") Boolean isAdmin,
              @JsonProperty("mustChangePassword") Boolean mustChangePassword,
              @JsonProperty("created") Date created,
              @JsonProperty("modified") Date modified,
              @JsonProperty("lastLogin") Date lastLogin,
              @JsonProperty("externalId") String externalId,
              @JsonProperty("external") Boolean isExternal,
              @JsonProperty("deactivated") Boolean deactivated)
  {
    super(id, Entity.Type.user);
    this.name = name;
    this.hash = hash;
    this.email = email;
    this.isAdmin = isAdmin;
    this.mustChangePassword = mustChangePassword;
    this.created = created;
    this.modified = modified;
    this.lastLogin = lastLogin;
    this.externalId = externalId;
    this.isExternal = isExternal;
    this.deactivated = deactivated;
  }

  private User() {
    this.name = null;
    this.hash = null;
    this.email = null;
    // Only isAdmin gets a value here, false; every other field of the empty user is null.
    this.isAdmin = false;
    this.mustChangePassword = null;
    this.created = null;
    this.modified = null;
    this.lastLogin = null;
    this.externalId = null;
    this.isExternal = null;
    this.deactivated = null;
  }

  @Override
  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getHash() {
    return hash;
  }

  public String getEmail() {
    return email;
  }

  public Boolean getIsAdmin() {
    return isAdmin;
  }

  public Boolean getMustChangePassword() {
    return mustChangePassword;
  }

  public Date getModified() {
    return modified;
  }

  public Date getCreated() {
    return created;
  }

  public Date getLastLogin() {
    return lastLogin;
  }

  public String getExternalId() {
    return externalId;
  }

  /**
   * Folds null into false, so callers always get a definite answer even when the stored value is
   * missing, although the return type stays Boolean.
   */
  public Boolean getIsExternal() {
    return Boolean.TRUE.equals(isExternal);
  }

  public Boolean getDeactivated() {
    return deactivated;
  }

  @Override
  public User emptyObject() {
    return EMPTY;
  }
}
