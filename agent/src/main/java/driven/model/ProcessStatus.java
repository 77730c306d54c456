package driven.model;

import cascading.stats.CascadingStats;

/**
 * The status of a model process, one for each of the host's stats statuses.
 */
public enum ProcessStatus {
    PENDING, SKIPPED, STARTED, SUBMITTED, RUNNING, SUCCESSFUL, STOPPED, FAILED;

    /**
     * Null for a null status.
     */
    public static ProcessStatus from(CascadingStats.Status status) {
        // Matches by name, so a status with no constant of the same name throws
        // IllegalArgumentException.
        return status == null ? null : valueOf(status.name());
    }
}
