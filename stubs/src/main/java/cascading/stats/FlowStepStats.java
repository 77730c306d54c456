/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a step's stats, with its nodes' stats as children.
 */
package cascading.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cascading.flow.FlowStep;
import cascading.management.state.ClientState;

/**
 * Node stats are only what callers add, and the live list is returned; captureDetail does nothing
 * here.
 */
public class FlowStepStats extends CascadingStats<FlowNodeStats> {

  private final FlowStep flowStep;
  private final List<FlowNodeStats> flowNodeStats = new ArrayList<>();
  private String processStepID;
  private String processStatusURL;

  public FlowStepStats(FlowStep flowStep, ClientState clientState) {
    super(flowStep.getName(), clientState);
    this.flowStep = flowStep;
  }

  @Override
  public String getID() {
    return flowStep.getID();
  }

  public FlowStep getFlowStep() {
    return flowStep;
  }

  public void addNodeStats(FlowNodeStats nodeStats) {
    flowNodeStats.add(nodeStats);
  }

  public List<FlowNodeStats> getFlowNodeStats() {
    return flowNodeStats;
  }

  public void setProcessStepID(String processStepID) {
    this.processStepID = processStepID;
  }

  public String getProcessStepID() {
    return processStepID;
  }

  public void setProcessStatusURL(String processStatusURL) {
    this.processStatusURL = processStatusURL;
  }

  public String getProcessStatusURL() {
    return processStatusURL;
  }

  /** Records each node's stats with the step's. */
  public void recordChildStats() {
    for (FlowNodeStats nodeStats : flowNodeStats) {
      nodeStats.recordStats();
    }
  }

  @Override
  public void recordInfo() {
    if (clientState != null) {
      clientState.recordFlowStep(flowStep);
    }
  }

  @Override
  public void captureDetail() {
  }

  @Override
  public Collection<FlowNodeStats> getChildren() {
    return flowNodeStats;
  }
}
