/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the Cascading 2 step graph: steps joined by integer edges.
 */
package cascading.flow.planner;

import java.util.Iterator;

import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

import cascading.flow.FlowStep;

public class FlowStepGraph extends SimpleDirectedGraph<FlowStep, Integer> {

  public FlowStepGraph() {
    super(Integer.class);
  }

  public Iterator<FlowStep> getTopologicalIterator() {
    return new TopologicalOrderIterator<>(this);
  }
}
