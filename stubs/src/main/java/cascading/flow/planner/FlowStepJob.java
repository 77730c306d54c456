/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the job that runs one step on the platform.
 */
package cascading.flow.planner;

import cascading.stats.FlowStepStats;

/**
 * Unlike Cascading's abstract, callable FlowStepJob, this one submits nothing and only holds the
 * stats.
 */
public class FlowStepJob {

  private final FlowStepStats stepStats;

  public FlowStepJob(FlowStepStats stepStats) {
    this.stepStats = stepStats;
  }

  public FlowStepStats getStepStats() {
    return stepStats;
  }
}
