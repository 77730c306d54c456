/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a unit of a step, e.g. a mapper, a reducer or a Tez vertex.
 */
package cascading.flow;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import cascading.flow.planner.graph.ElementGraph;
import cascading.stats.FlowNodeStats;
import cascading.tap.Tap;

public interface FlowNode {

  String getID();

  String getName();

  int getOrdinal();

  FlowStep getFlowStep();

  ElementGraph getElementGraph();

  FlowNodeStats getFlowNodeStats();

  Set<Tap> getSourceTaps();

  Set<Tap> getSinkTaps();

  Collection<? extends Tap> getTraps();

  Map<String, String> getProcessAnnotations();
}
