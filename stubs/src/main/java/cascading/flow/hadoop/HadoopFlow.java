/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a flow planned the Cascading 2 way, as a pipe graph and a graph of Hadoop steps; it loads the document service its version names.
 */
package cascading.flow.hadoop;

import java.util.Map;

import org.apache.hadoop.mapred.JobConf;

import cascading.flow.BaseFlow;
import cascading.flow.FlowStep;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.FlowStepGraph;
import cascading.flow.planner.PlatformInfo;
import cascading.management.CascadingServices;
import cascading.tap.Tap;

public class HadoopFlow extends BaseFlow<JobConf> {

  private final ElementGraph pipeGraph;
  private final FlowStepGraph stepGraph;

  public HadoopFlow(PlatformInfo platformInfo, Map<Object, Object> properties, String name, ElementGraph pipeGraph, FlowStepGraph stepGraph) {
    super(platformInfo, properties, new JobConf(), name, null);
    this.pipeGraph = pipeGraph;
    this.stepGraph = stepGraph;
    setSources(toMap(pipeGraph.getSources()));
    setSinks(toMap(pipeGraph.getSinks()));

    for (java.util.Iterator<FlowStep> iterator = stepGraph.getTopologicalIterator(); iterator.hasNext(); ) {
      HadoopFlowStep step = (HadoopFlowStep) iterator.next();
      step.setFlow(this);
      steps.add(step);
    }

    createPrepareFlowStats();
  }

  private static Map<String, Tap> toMap(java.util.Set<Tap> taps) {
    Map<String, Tap> map = new java.util.LinkedHashMap<>();
    for (Tap tap : taps) {
      // Keyed by tap identifier; Cascading keys a flow's sources and sinks by the names of their
      // pipes.
      map.put(tap.getIdentifier(), tap);
    }
    return map;
  }

  @Override
  protected String getDocumentServiceKey() {
    return CascadingServices.DOCUMENT_SERVICE_CLASSNAME;
  }

  @Override
  public ElementGraph getPipeGraph() {
    return pipeGraph;
  }

  @Override
  public Object getStepGraph() {
    return stepGraph;
  }
}
