/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the status, times and counters of an app, cascade, flow, step or node. Each status change stamps its time and is recorded to the client state.
 */
package cascading.stats;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeSet;

import cascading.management.state.ClientState;
import cascading.util.Util;

public abstract class CascadingStats<Child> implements ProvidesCounters {

  public enum Status {
    PENDING, SKIPPED, STARTED, SUBMITTED, RUNNING, SUCCESSFUL, STOPPED, FAILED
  }

  public enum Type {
    APPLICATION, CASCADE, FLOW, STEP, NODE, SLICE, ATTEMPT
  }

  private final String id = Util.createUniqueID();
  private final String name;
  protected final ClientState clientState;
  private Status status;

  private long pendingTime;
  private long startTime;
  private long submitTime;
  private long runTime;
  private long finishedTime;
  private Throwable throwable;
  private String[] throwableTrace;

  /** group to counter to value, counted here rather than by a child */
  protected final Map<String, Map<String, Long>> counters = new LinkedHashMap<>();
  protected long lastSuccessfulCounterFetchTime;

  protected CascadingStats(String name, ClientState clientState) {
    this.name = name;
    this.clientState = clientState;
  }

  public String getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Status getStatus() {
    return status;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public String[] getThrowableTrace() {
    return throwableTrace;
  }

  public long getPendingTime() {
    return pendingTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getSubmitTime() {
    return submitTime;
  }

  public long getRunTime() {
    return runTime;
  }

  public long getFinishedTime() {
    return finishedTime;
  }

  /** From start to finish, or to now while running; 0 before the start. */
  public long getCurrentDuration() {
    if (startTime == 0) {
      return 0;
    }
    return (finishedTime == 0 ? System.currentTimeMillis() : finishedTime) - startTime;
  }

  public void prepare() {
  }

  public void cleanup() {
  }

  protected void markPendingTime() {
    if (pendingTime == 0) {
      pendingTime = System.currentTimeMillis();
    }
  }

  public void markPending() {
    markPendingTime();
    change(Status.PENDING);
  }

  public void markSkipped() {
    finish(Status.SKIPPED);
  }

  public void markStarted() {
    startTime = System.currentTimeMillis();
    change(Status.STARTED);
  }

  public void markSubmitted() {
    submitTime = System.currentTimeMillis();
    change(Status.SUBMITTED);
  }

  public void markRunning() {
    runTime = System.currentTimeMillis();
    change(Status.RUNNING);
  }

  public void markStartedThenRunning() {
    markStarted();
    markRunning();
  }

  public void markSuccessful() {
    finish(Status.SUCCESSFUL);
  }

  public void markStopped() {
    finish(Status.STOPPED);
  }

  public void markFailed(Throwable throwable) {
    this.throwable = throwable;
    this.throwableTrace = throwable == null ? null : Util.stringifyTrace(throwable);
    finish(Status.FAILED);
  }

  public void markFailed(String[] throwableTrace) {
    this.throwableTrace = throwableTrace;
    finish(Status.FAILED);
  }

  private void finish(Status status) {
    finishedTime = System.currentTimeMillis();
    captureDetail();
    change(status);
  }

  /** The first change also records what these stats describe, e.g. the flow. */
  private void change(Status status) {
    // This stub accepts any status change in any order, unlike Cascading's own stats, which throw
    // IllegalStateException on a change they do not allow, such as marking stats successful that
    // never ran.
    if (this.status == null) {
      recordInfo();
    }
    this.status = status;
    recordStats();
  }

  public boolean isPending() {
    return status == Status.PENDING;
  }

  public boolean isSkipped() {
    return status == Status.SKIPPED;
  }

  public boolean isStarted() {
    return status == Status.STARTED;
  }

  public boolean isSubmitted() {
    return status == Status.SUBMITTED;
  }

  public boolean isRunning() {
    return status == Status.RUNNING;
  }

  public boolean isEngaged() {
    return isStarted() || isSubmitted() || isRunning();
  }

  public boolean isSuccessful() {
    return status == Status.SUCCESSFUL;
  }

  public boolean isFailed() {
    return status == Status.FAILED;
  }

  public boolean isStopped() {
    return status == Status.STOPPED;
  }

  public boolean isFinished() {
    return isSuccessful() || isFailed() || isStopped() || isSkipped();
  }

  /** Records what these stats describe, e.g. the flow, before their first status. */
  public void recordInfo() {
  }

  public void recordStats() {
    if (clientState != null) {
      clientState.recordStats(this);
    }
  }

  public abstract void captureDetail();

  public void captureDetail(Type depth) {
    captureDetail();
  }

  public abstract Collection<Child> getChildren();

  public Child getChildWith(String id) {
    for (Child child : getChildren()) {
      String childID = child instanceof CascadingStats ? ((CascadingStats) child).getID() : child instanceof FlowSliceStats ? ((FlowSliceStats) child).getID() : null;
      if (id.equals(childID)) {
        return child;
      }
    }
    return null;
  }

  /** Adds to a counter, as the running work counts. */
  public synchronized void incrementCounter(String group, String counter, long amount) {
    Map<String, Long> groupCounters = counters.get(group);
    if (groupCounters == null) {
      groupCounters = new LinkedHashMap<>();
      counters.put(group, groupCounters);
    }
    Long value = groupCounters.get(counter);
    groupCounters.put(counter, (value == null ? 0 : value) + amount);
    lastSuccessfulCounterFetchTime = System.currentTimeMillis();
  }

  public void incrementCounter(Enum counter, long amount) {
    incrementCounter(counter.getDeclaringClass().getName(), counter.name(), amount);
  }

  /** Whether the children's counters are added to these stats' own. */
  protected boolean countsChildren() {
    return true;
  }

  /** Replaces these stats' own counters with those just fetched, e.g. from a job. */
  protected synchronized void setCounters(Map<String, Map<String, Long>> fetched) {
    counters.clear();
    for (Map.Entry<String, Map<String, Long>> group : fetched.entrySet()) {
      counters.put(group.getKey(), new LinkedHashMap<>(group.getValue()));
    }
    lastSuccessfulCounterFetchTime = System.currentTimeMillis();
  }

  /** The children that count too: their counters are added to these stats' own. */
  private Collection<ProvidesCounters> counterChildren() {
    Collection<ProvidesCounters> providers = new java.util.ArrayList<>();
    if (!countsChildren()) {
      return providers;
    }
    for (Child child : getChildren()) {
      if (child instanceof ProvidesCounters) {
        providers.add((ProvidesCounters) child);
      }
    }
    return providers;
  }

  @Override
  public Collection<String> getCounterGroups() {
    Collection<String> groups = new LinkedHashSet<>(counters.keySet());
    for (ProvidesCounters child : counterChildren()) {
      groups.addAll(child.getCounterGroups());
    }
    return groups;
  }

  public Collection<String> getCounterGroupsMatching(String regex) {
    Collection<String> groups = new TreeSet<>();
    for (String group : getCounterGroups()) {
      if (group.matches(regex)) {
        groups.add(group);
      }
    }
    return groups;
  }

  @Override
  public Collection<String> getCountersFor(String group) {
    Map<String, Long> groupCounters = counters.get(group);
    Collection<String> names = groupCounters == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(groupCounters.keySet());
    for (ProvidesCounters child : counterChildren()) {
      names.addAll(child.getCountersFor(group));
    }
    return names;
  }

  public long getCounterValue(Enum counter) {
    return getCounterValue(counter.getDeclaringClass().getName(), counter.name());
  }

  @Override
  public long getCounterValue(String group, String counter) {
    Map<String, Long> groupCounters = counters.get(group);
    Long value = groupCounters == null ? null : groupCounters.get(counter);
    long sum = value == null ? 0 : value;
    for (ProvidesCounters child : counterChildren()) {
      sum += child.getCounterValue(group, counter);
    }
    return sum;
  }

  @Override
  public long getLastSuccessfulCounterFetchTime() {
    return lastSuccessfulCounterFetchTime;
  }

  public String getStatsString() {
    return "status=" + status + ", startTime=" + startTime + ", finishedTime=" + finishedTime;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + getName() + ", " + getStatsString() + "}";
  }
}
