/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: one unit of a flow sent to the platform, e.g. a MapReduce job.
 */
package cascading.flow;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import cascading.flow.planner.process.FlowNodeGraph;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

public interface FlowStep<Config> {

  String getID();

  String getName();

  String getFlowID();

  Flow<Config> getFlow();

  Config getConfig();

  FlowStepStats getFlowStepStats();

  FlowNodeGraph getFlowNodeGraph();

  Set<Tap> getSources();

  Set<Tap> getSinks();

  Set<Tap> getSourceTaps();

  Set<Tap> getSinkTaps();

  Collection<Tap> getTraps();

  Map<String, String> getProcessAnnotations();
}
