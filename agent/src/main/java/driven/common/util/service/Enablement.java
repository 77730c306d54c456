package driven.common.util.service;

/**
 * Build-time feature switches.
 */
public class Enablement {

    /** A general-availability build caps the error reports sent per upload client lower. */
    public static final boolean IS_PLUGIN_GA = true;

    /**
     * Returns true in every build.
     */
    public static boolean enablePutErrorSend() {
        return true;
    }
}
