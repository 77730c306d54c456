package driven.common.util;

import java.util.UUID;

import driven.codec.digest.DigestUtils;

/**
 * Ids are 32 hex characters, the form document keys take.
 */
public class IDUtil {

    /**
     * Dashes are removed, so the random UUID gives 32 hex characters like createID does.
     */
    public static String createUniqueID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The same value always gives the same id.
     */
    public static String createID(String value) {
        return DigestUtils.md5Hex(value);
    }
}
