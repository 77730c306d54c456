/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the Cascading 2 stats of a Hadoop job: its id, progress, tasks, and counters summed from the tasks.
 */
package cascading.stats.hadoop;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.mapred.Counters;

import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.stats.FlowStepStats;

public class HadoopStepStats extends FlowStepStats {

  private final String jobID;
  private final String statusURL;
  private final Map<String, HadoopSliceStats> taskStats = new LinkedHashMap<>();
  /** the job's counters as the job client last returned them; no job client here */
  private Counters cachedCounters;

  public HadoopStepStats(FlowStep flowStep, ClientState clientState, String jobID, String statusURL) {
    super(flowStep, clientState);
    this.jobID = jobID;
    this.statusURL = statusURL;
  }

  public String getJobID() {
    return jobID;
  }

  public String getStatusURL() {
    return statusURL;
  }

  public void addTaskStats(HadoopSliceStats sliceStats) {
    taskStats.put(sliceStats.getID(), sliceStats);
  }

  public Map<String, HadoopSliceStats> getTaskStats() {
    return taskStats;
  }

  /** A Hadoop step's children are its tasks: each task's stats are recorded under its slice id. */
  @Override
  public void recordChildStats() {
    for (Map.Entry<String, HadoopSliceStats> entry : taskStats.entrySet()) {
      if (clientState != null) {
        clientState.record(entry.getKey(), entry.getValue());
      }
    }
  }

  public float getMapProgress() {
    return progressOf(HadoopSliceStats.Kind.MAPPER);
  }

  public float getReduceProgress() {
    return progressOf(HadoopSliceStats.Kind.REDUCER);
  }

  private float progressOf(HadoopSliceStats.Kind kind) {
    float sum = 0;
    int count = 0;
    for (HadoopSliceStats sliceStats : taskStats.values()) {
      if (sliceStats.getKind() == kind) {
        sum += sliceStats.getProgress();
        count++;
      }
    }
    return count == 0 ? 0 : sum / count;
  }

  public void captureDetail(boolean captureAttempts) {
    captureDetail();
  }

  /** The step's counters: the sums of its tasks'. */
  @Override
  public synchronized void captureDetail() {
    counters.clear();
    for (HadoopSliceStats sliceStats : taskStats.values()) {
      for (Map.Entry<String, Map<String, Long>> group : sliceStats.getCounters().entrySet()) {
        for (Map.Entry<String, Long> counter : group.getValue().entrySet()) {
          incrementCounter(group.getKey(), counter.getKey(), counter.getValue());
        }
      }
    }
  }
}
