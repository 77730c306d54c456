/*
 * Enumerates the status values a process can take.
 */
package driven.management.meta;

public enum ProcessStatus
  {
    PENDING,
    SKIPPED,
    STARTED,
    SUBMITTED,
    RUNNING,
    SUCCESSFUL,
    STOPPED,
    FAILED;
  }
