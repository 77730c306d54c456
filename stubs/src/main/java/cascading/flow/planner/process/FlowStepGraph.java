/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the Cascading 3 graph of a flow's steps.
 */
package cascading.flow.planner.process;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

import cascading.flow.FlowStep;
import cascading.tap.Tap;

public class FlowStepGraph extends SimpleDirectedGraph<FlowStep, ProcessEdge> {

  public FlowStepGraph() {
    super((source, sink) -> new ProcessEdge(source.getID(), sink.getID(), Collections.<String, String>emptyMap()));
  }

  public Iterator<FlowStep> getTopologicalIterator() {
    return new TopologicalOrderIterator<>(this);
  }

  public Map<String, Tap> getSourceTapsMap() {
    Map<String, Tap> map = new LinkedHashMap<>();
    for (FlowStep step : vertexSet()) {
      for (Object tap : step.getSourceTaps()) {
        map.put(((Tap) tap).getIdentifier(), (Tap) tap);
      }
    }
    return map;
  }

  public Map<String, Tap> getSinkTapsMap() {
    Map<String, Tap> map = new LinkedHashMap<>();
    for (FlowStep step : vertexSet()) {
      for (Object tap : step.getSinkTaps()) {
        map.put(((Tap) tap).getIdentifier(), (Tap) tap);
      }
    }
    return map;
  }
}
