/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a Cascading 2 step run as one Hadoop job, with its part of the pipe graph; its stats are HadoopStepStats.
 */
package cascading.flow.hadoop;

import org.apache.hadoop.mapred.JobConf;

import org.jgrapht.graph.SimpleDirectedGraph;

import cascading.flow.Flow;
import cascading.flow.FlowElement;
import cascading.flow.FlowProcess;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.FlowStepJob;
import cascading.flow.planner.Scope;
import cascading.management.state.ClientState;
import cascading.stats.hadoop.HadoopStepStats;
import cascading.tap.Tap;

public class HadoopFlowStep extends BaseFlowStep<JobConf> {

  private final ElementGraph stepGraph;
  private final String jobID;
  private Runnable work;

  public HadoopFlowStep(String name, int ordinal, ElementGraph stepGraph, String jobID) {
    super(name, ordinal, null);
    this.stepGraph = stepGraph;
    this.jobID = jobID;
    for (FlowElement element : stepGraph.vertexSet()) {
      if (element instanceof Tap) {
        if (stepGraph.inDegreeOf(element) == 0 || stepGraph.getEdgeSource(stepGraph.incomingEdgesOf(element).iterator().next()) == ElementGraph.head) {
          sources.add((Tap) element);
        } else {
          sinks.add((Tap) element);
        }
      }
    }
  }

  @Override
  public void setFlow(Flow<JobConf> flow) {
    super.setFlow(flow);
    flowStepStats = new HadoopStepStats(this, ((HadoopFlow) flow).getClientState(), jobID, "http://localhost:50030/jobdetails.jsp?jobid=" + jobID);
  }

  /** What the job does when the flow runs it, e.g. its tasks marking their stats. */
  public void setWork(Runnable work) {
    this.work = work;
  }

  @Override
  public void run() {
    if (work != null) {
      work.run();
    }
  }

  @Override
  public HadoopStepStats getFlowStepStats() {
    return (HadoopStepStats) flowStepStats;
  }

  @Override
  public SimpleDirectedGraph<FlowElement, Scope> getGraph() {
    return stepGraph;
  }

  /**
   * Hands back the parent config itself, unlike Cascading, which builds a new JobConf for the
   * step, so any change made here lands on the parent.
   */
  @Override
  public JobConf createInitializedConfig(FlowProcess<JobConf> flowProcess, JobConf parentConfig) {
    return parentConfig;
  }

  @Override
  public void clean(JobConf config) {
  }

  @Override
  protected FlowStepJob createFlowStepJob(ClientState clientState, FlowProcess<JobConf> flowProcess, JobConf initializedStepConfig) {
    return new FlowStepJob(flowStepStats);
  }
}
