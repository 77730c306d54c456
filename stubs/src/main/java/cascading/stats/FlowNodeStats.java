/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a node's stats, with its slices' stats as children.
 */
package cascading.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cascading.flow.FlowNode;
import cascading.management.state.ClientState;

public class FlowNodeStats extends CascadingStats<FlowSliceStats> {

  private final FlowNode flowNode;
  private String kind;
  private final List<FlowSliceStats> sliceStats = new ArrayList<>();

  public FlowNodeStats(FlowNode flowNode, ClientState clientState) {
    super(flowNode.getName(), clientState);
    this.flowNode = flowNode;
  }

  @Override
  public String getID() {
    return flowNode.getID();
  }

  public FlowNode getFlowNode() {
    return flowNode;
  }

  public void setKind(String kind) {
    this.kind = kind;
  }

  public String getKind() {
    return kind;
  }

  public void addSliceStats(FlowSliceStats flowSliceStats) {
    sliceStats.add(flowSliceStats);
  }

  @Override
  public void captureDetail() {
  }

  @Override
  public Collection<FlowSliceStats> getChildren() {
    return sliceStats;
  }
}
