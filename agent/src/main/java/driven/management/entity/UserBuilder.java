/*
 * Assembles User objects through a fluent builder whose setters each store one field and return
 * the same builder. A caller starts with builder(), may copy an existing user with fromTemplate,
 * then picks build, buildExternal or buildPublic, which differ in how the id, the hash and the
 * external and must-change flags are set. The clear-text password never reaches User; only build
 * turns it into a hash salted with the id. reflectUpdateNotNull works apart from the builder and
 * patches an existing User from a map.
 */
package driven.management.entity;

import driven.codec.digest.DigestUtils;
import driven.common.util.ReflectUtil;

import java.util.Date;
import java.util.Map;

public class UserBuilder {
    String id = null;
    String name = null;
    String email = null;
    Boolean isAdmin = Boolean.FALSE;
    String password = null;
    String hash = null;
    Boolean mustChangePassword = Boolean.FALSE;
    Date created = new Date(0);
    Date modified = new Date(0);
    Date lastLogin = new Date(0);
    String externalId = null;
    Boolean deactivated = null;
    Boolean external = null;

    private UserBuilder() {
    }

    public static UserBuilder builder() {
        return new UserBuilder();
    }

    public UserBuilder withId(String id) {
        this.id = id;

        return this;
    }

    public UserBuilder withName(String name) {
        this.name = name;

        return this;
    }

    /**
     * The clear text is held only until build, which replaces any template hash with one derived
     * from it; buildExternal and buildPublic ignore it.
     */
    public UserBuilder withPassword(String clear) {
        this.password = clear;

        return this;
    }

    public UserBuilder isAdmin(Boolean is) {
        this.isAdmin = is;

        return this;
    }

    public UserBuilder withEmail(String email) {
        this.email = email;

        return this;
    }

    public UserBuilder mustChangePassword(Boolean on) {
        this.mustChangePassword = on;

        return this;
    }

    public UserBuilder markModified() {
        this.modified = new Date();

        return this;
    }

    public UserBuilder markCreated() {
        this.created = new Date();
        this.modified = this.created;
        // A new user has never logged in, so lastLogin is cleared while modified shares the
        // creation instant.
        this.lastLogin = null;

        return this;
    }

    public UserBuilder markLastLogin() {
        this.lastLogin = new Date();

        return this;
    }

    public UserBuilder withExternalId(String externalId) {
        this.externalId = externalId;

        return this;
    }

    public UserBuilder withIsExternal(Boolean external) {
        this.external = external;

        return this;
    }

    public UserBuilder withDeactivated(Boolean deactivated) {
        this.deactivated = deactivated;

        return this;
    }

    /**
     * Copies the stored hash but not a password, so the old hash survives build unless
     * withPassword is also called.
     */
    public UserBuilder fromTemplate(User user) {
        id = user.getId();
        name = user.getName();
        hash = user.getHash();
        email = user.getEmail();
        isAdmin = user.getIsAdmin();
        mustChangePassword = user.getMustChangePassword();
        created = user.getCreated();
        modified = user.getModified();
        lastLogin = user.getLastLogin();
        externalId = user.getExternalId();
        external = user.getIsExternal();
        deactivated = user.getDeactivated();

        return this;
    }

    private static final String[] UPDATEABLE_FIELDS = new String[]{
            "name",
            "isAdmin",
            "externalId",
            "email",
            "deactivated",
    };

    /**
     * Only the five listed names are applied, and a null or absent entry leaves the field as it
     * is, so this cannot clear a field; e.g. params {name: null, email: x} changes email alone.
     */
    public static void reflectUpdateNotNull(User record, Map<String, Object> params) {
        for (String fieldName : UPDATEABLE_FIELDS) {
            Object value = params.get(fieldName);

            if (value != null) {
                ReflectUtil.setInstanceFieldIfExistsSafe(record, fieldName, value);
            }
        }
    }

    public User build() {
        if (id == null) {
            id = Entity.newId();
        }

        // The id is settled first because it is the salt; with a null id, hash would return null.
        if (password != null) {
            hash = hash(id, password);
        }

        return new User(
                id,
                name,
                hash,
                email,
                isAdmin,
                mustChangePassword,
                created,
                modified,
                lastLogin,
                externalId,
                external,
                deactivated
        );
    }

    public User buildExternal() {
        if (id == null) {
            id = Entity.newId();
        }

        // External users always get mustChangePassword FALSE and external TRUE, and a password set
        // on the builder is not hashed.
        return new User(
                id,
                name,
                hash,
                email,
                isAdmin,
                Boolean.FALSE,
                created,
                modified,
                lastLogin,
                externalId,
                Boolean.TRUE,
                deactivated
        );
    }

    public User buildPublic() {
        // The hash is replaced by null and no id is generated, so an id-less builder yields a user
        // with a null id.
        return new User(
                id,
                name,
                null,
                email,
                isAdmin,
                mustChangePassword,
                created,
                modified,
                lastLogin,
                externalId,
                external,
                deactivated
        );
    }

    public static String hash(String salt, String password) {
        if (salt == null || password == null) {
            return null;
        }

        // Salt and password are hashed separately, and the two hex strings are concatenated before
        // a final SHA-256.
        return DigestUtils.sha256Hex(DigestUtils.sha256Hex(salt) + DigestUtils.sha256Hex(password));
    }
}
