/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the stats of one slice of a node: a task and its attempts.
 */
package cascading.stats;

import java.util.Map;

public abstract class FlowSliceStats<K extends Enum> {

  public abstract static class FlowSliceAttempt {

    public abstract int getEventId();

    public abstract long getProcessDuration();

    public abstract String getProcessStatus();

    public abstract CascadingStats.Status getStatus();

    public abstract String getStatusURL();
  }

  public abstract String getID();

  public abstract K getKind();

  public abstract CascadingStats.Status getStatus();

  public abstract String getProcessStepID();

  public abstract String getProcessSliceID();

  public abstract String getProcessStatus();

  public abstract float getProcessProgress();

  public abstract long getProcessStartTime();

  public abstract long getProcessFinishTime();

  public abstract String[] getDiagnostics();

  public abstract Map<Integer, FlowSliceAttempt> getAttempts();
}
