/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a Tez task's status as the timeline reports it.
 */
package cascading.stats.tez.util;

import java.util.Map;

public class TaskStatus {

  private final String taskID;
  private final String status;
  private final long scheduledTime;
  private final long startTime;
  private final long endTime;
  private final String successfulAttemptID;
  private final String diagnostics;
  private final Map<String, Map<String, Long>> counters;

  public TaskStatus(String taskID, String status, long scheduledTime, long startTime, long endTime, String successfulAttemptID, String diagnostics, Map<String, Map<String, Long>> counters) {
    this.taskID = taskID;
    this.status = status;
    this.scheduledTime = scheduledTime;
    this.startTime = startTime;
    this.endTime = endTime;
    this.successfulAttemptID = successfulAttemptID;
    this.diagnostics = diagnostics;
    this.counters = counters;
  }

  public String getTaskID() {
    return taskID;
  }

  public String getStatus() {
    return status;
  }

  public long getScheduledTime() {
    return scheduledTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public String getSuccessfulAttemptID() {
    return successfulAttemptID;
  }

  public String getDiagnostics() {
    return diagnostics;
  }

  public Map<String, Map<String, Long>> getCounters() {
    return counters;
  }
}
