/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the graph of a step's nodes.
 */
package cascading.flow.planner.process;

import java.util.Collections;
import java.util.Iterator;

import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

import cascading.flow.FlowNode;

public class FlowNodeGraph extends SimpleDirectedGraph<FlowNode, ProcessEdge> {

  public FlowNodeGraph() {
    super((source, sink) -> new ProcessEdge(source.getID(), sink.getID(), Collections.<String, String>emptyMap()));
  }

  public Iterator<FlowNode> getOrderedTopologicalIterator() {
    return new TopologicalOrderIterator<>(this);
  }
}
