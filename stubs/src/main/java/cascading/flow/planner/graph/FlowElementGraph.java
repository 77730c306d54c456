/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the whole flow's element graph with its named taps.
 */
package cascading.flow.planner.graph;

import java.util.LinkedHashMap;
import java.util.Map;

import cascading.tap.Tap;

public class FlowElementGraph extends BaseElementGraph {

  protected Map<String, Tap> sources = new LinkedHashMap<>();
  protected Map<String, Tap> sinks = new LinkedHashMap<>();
  protected Map<String, Tap> traps = new LinkedHashMap<>();
  protected Map<String, Tap> checkpoints = new LinkedHashMap<>();

  public FlowElementGraph() {
  }

  public Map<String, Tap> getSourceMap() {
    return sources;
  }

  public Map<String, Tap> getSinkMap() {
    return sinks;
  }

  public Map<String, Tap> getTrapMap() {
    return traps;
  }

  public Map<String, Tap> getCheckpointsMap() {
    return checkpoints;
  }

  @Override
  public ElementGraph copyElementGraph() {
    FlowElementGraph copy = new FlowElementGraph();
    copy.copyFrom(this);
    copy.sources.putAll(sources);
    copy.sinks.putAll(sinks);
    copy.traps.putAll(traps);
    copy.checkpoints.putAll(checkpoints);
    return copy;
  }
}
