/*
 * Holds one Hive task's counters, tracking URL, failure and model step, and serves as that step's
 * counter strategy. Equality and hash use only the task id. The first setJobId builds model nodes
 * for a map-reduce task: a mapper node and, when the plan has reduce work, a reducer node, each
 * gathering slice stats for that job. setStep must be called before setJobId, because
 * defineModelNodes reads the step.
 */
package driven.agent.flow.hive;

import cascading.tap.Tap;

import driven.agent.flow.hive.stats.HiveMapreduceSliceStats;
import driven.agent.flow.hive.stats.HiveMapreduceSliceStrategy;
import driven.agent.tap.hive.TapUtils;
import driven.agent.util.ReflectUtil;
import driven.model.ModelFlowNode;
import driven.model.ModelFlowStep;
import driven.model.stats.CounterStrategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.exec.mr.MapRedTask;
import org.apache.hadoop.hive.ql.plan.MapredWork;
import org.apache.hadoop.mapred.JobConf;

public class HiveTask implements CounterStrategy {
  /** hadoop counters */
  private Map<String, Map<String, Long>> counters;

  private String jobId;

  /** tracking url coming from hadoop for jobs in this step */
  private String url;

  /** throwable coming from the hive step */
  private Throwable throwable;

  /** the underlying hive task of this hive task */
  private Task<?> task;

  private ModelFlowStep step;

  public HiveTask(Task<?> task) {
    this.task = task;
  }

  @Override
  public Map<String, Map<String, Long>> fetchCounters() {
    // Returns an empty map until setCounters supplies counters.
    if (counters != null) {
      return counters;
    }
    return Collections.emptyMap();
  }

  @Override
  public String getTrackingURL() {
    return url;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }

    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    HiveTask that = (HiveTask) object;

    // Two tasks are equal when their ids are equal or both null.
    if (getId() != null ? !getId().equals(that.getId()) : that.getId() != null) {
      return false;
    }

    return true;
  }

  public String getId() {
    return task.getId();
  }

  public void setJobId(String jobId) {
    // Only the first job id is kept, and nodes are built only then; later calls do nothing.
    if (this.jobId == null) {
      this.jobId = jobId;
      defineModelNodes();
    }
  }

  public Task<?> getTask() {
    return task;
  }

  @Override
  public int hashCode() {
    return getId() != null ? getId().hashCode() : 0;
  }

  public void setCounters(Map<String, Map<String, Long>> counters) {
    this.counters = counters;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  public void setUrl(String url) {
    // The first URL is kept; later ones are ignored.
    if (this.url == null) {
      this.url = url;
    }
  }

  public ModelFlowStep getStep() {
    return step;
  }

  public void setStep(ModelFlowStep step) {
    this.step = step;
  }

  protected void defineModelNodes() {
    Task<?> task = getTask();
    if (task instanceof MapRedTask) {
      MapRedTask mapRedTask = (MapRedTask) task;
      MapredWork mapredWork = (MapredWork) mapRedTask.getWork();
      // The job configuration is read by reflection from the task's "job" field; without it no
      // nodes are created.
      JobConf jobConf = (JobConf) ReflectUtil.returnInstanceFieldIfExistsSafe(task, "job");

      if (jobConf == null) {
        return;
      }

      List<Tap> sources = TapUtils.createSources(jobConf);
      List<Tap> sinks = TapUtils.createSinks(jobConf);

      Map<String, String> flowNodeDescriptor = new HashMap<>();
      // The mapper node has ordinal 0 and the reducer ordinal 1; both share the same sources,
      // sinks and descriptor.
      ModelFlowNode mapperNode = new ModelFlowNode(getStep().getName() + "-mapper", 0,
          getStep(), sources, sinks,
          flowNodeDescriptor, CounterStrategy.NULL,
          new HiveMapreduceSliceStrategy(jobConf, jobId, getStep().getFlowStepStats(), HiveMapreduceSliceStats.Kind.MAPPER)
      );
      // Nodes are marked running as soon as they are created, when the job id becomes known.
      mapperNode.getFlowNodeStats().markStartedThenRunning();

      if (mapredWork.getReduceWork() != null) {
        ModelFlowNode reducerNode = new ModelFlowNode(getStep().getName() + "-reducer", 1,
            getStep(), sources, sinks,
            flowNodeDescriptor, CounterStrategy.NULL,
            new HiveMapreduceSliceStrategy(jobConf, jobId, getStep().getFlowStepStats(), HiveMapreduceSliceStats.Kind.REDUCER)
        );
        reducerNode.getFlowNodeStats().markStartedThenRunning();
      }
    }
  }
}
