/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the Cascading 2 stats of one Hadoop task: its kind, times, state, counters and attempts.
 */
package cascading.stats.hadoop;

import java.util.LinkedHashMap;
import java.util.Map;

import cascading.stats.CascadingStats;

/**
 * Task stats here grow only through calls made in this process: start and finish stamp this JVM's
 * clock, and counters change only through incrementCounter.
 */
public class HadoopSliceStats {

  public enum Kind {
    SETUP, MAPPER, REDUCER, CLEANUP
  }

  public static class HadoopAttempt {

    private final int eventId;
    private final int taskRunTime;
    private final String taskStatus;
    private final String taskTrackerHttp;

    public HadoopAttempt(int eventId, int taskRunTime, String taskStatus, String taskTrackerHttp) {
      this.eventId = eventId;
      this.taskRunTime = taskRunTime;
      this.taskStatus = taskStatus;
      this.taskTrackerHttp = taskTrackerHttp;
    }

    public int getEventId() {
      return eventId;
    }

    public int getTaskRunTime() {
      return taskRunTime;
    }

    public String getTaskStatus() {
      return taskStatus;
    }

    public String getTaskTrackerHttp() {
      return taskTrackerHttp;
    }

    /** The Hadoop task status as a Cascading status. */
    public CascadingStats.Status getStatusFor() {
      // A null status throws NullPointerException from the string switch, and any value but the
      // three named maps to RUNNING.
      switch (taskStatus) {
        case "SUCCEEDED":
          return CascadingStats.Status.SUCCESSFUL;
        case "FAILED":
          return CascadingStats.Status.FAILED;
        case "KILLED":
          return CascadingStats.Status.STOPPED;
        default:
          return CascadingStats.Status.RUNNING;
      }
    }
  }

  private final String id;
  private final String jobID;
  private final String taskID;
  private final Kind kind;
  private CascadingStats.Status status = CascadingStats.Status.PENDING;
  private String state = "PENDING";
  private float progress;
  private long startTime;
  private long finishTime;
  private String[] diagnostics = new String[0];
  private final Map<String, Map<String, Long>> counters = new LinkedHashMap<>();
  private final Map<Integer, HadoopAttempt> attempts = new LinkedHashMap<>();

  public HadoopSliceStats(String id, String jobID, String taskID, Kind kind) {
    this.id = id;
    this.jobID = jobID;
    this.taskID = taskID;
    this.kind = kind;
  }

  public String getID() {
    return id;
  }

  public String getJobID() {
    return jobID;
  }

  public String getTaskID() {
    return taskID;
  }

  public Kind getKind() {
    return kind;
  }

  public CascadingStats.Status getStatus() {
    return status;
  }

  public String getState() {
    return state;
  }

  public float getProgress() {
    return progress;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getFinishTime() {
    return finishTime;
  }

  public String[] getDiagnostics() {
    return diagnostics;
  }

  public Map<String, Map<String, Long>> getCounters() {
    return counters;
  }

  public Map<Integer, HadoopAttempt> getAttempts() {
    return attempts;
  }

  public void start() {
    startTime = System.currentTimeMillis();
    status = CascadingStats.Status.RUNNING;
    state = "RUNNING";
  }

  /** Ends the task with one attempt of the given Hadoop task status. */
  public void finish(String taskStatus, String trackerHttp, String... diagnostics) {
    finishTime = System.currentTimeMillis();
    progress = 1.0f;
    this.diagnostics = diagnostics;
    // The attempt is keyed and numbered by the count before it, so a first finish makes attempt 0,
    // and its run time is the millisecond span since start cast to int.
    attempts.put(attempts.size(), new HadoopAttempt(attempts.size(), (int) (finishTime - startTime), taskStatus, trackerHttp));
    status = attempts.get(attempts.size() - 1).getStatusFor();
    state = taskStatus;
  }

  public void incrementCounter(Enum counter, long amount) {
    // Counters are grouped by the enum's declaring class name and keyed by constant name, and a
    // counter not yet seen starts from 0.
    Map<String, Long> group = counters.get(counter.getDeclaringClass().getName());
    if (group == null) {
      group = new LinkedHashMap<>();
      counters.put(counter.getDeclaringClass().getName(), group);
    }
    Long value = group.get(counter.name());
    group.put(counter.name(), (value == null ? 0 : value) + amount);
  }
}
