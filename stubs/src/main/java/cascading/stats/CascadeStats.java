/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a cascade's stats.
 */
package cascading.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cascading.management.state.ClientState;

public class CascadeStats extends CascadingStats<FlowStats> {

  private final List<FlowStats> flowStats = new ArrayList<>();

  public CascadeStats(String name, ClientState clientState) {
    super(name, clientState);
  }

  public void addFlowStats(FlowStats stats) {
    flowStats.add(stats);
  }

  public int getFlowCount() {
    return flowStats.size();
  }

  /**
   * Empty in this stub; Cascading has each flow's stats capture their detail.
   */
  @Override
  public void captureDetail() {
  }

  @Override
  public Collection<FlowStats> getChildren() {
    return flowStats;
  }
}
