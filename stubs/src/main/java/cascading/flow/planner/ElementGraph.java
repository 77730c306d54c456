/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the Cascading 2 pipe graph, a jgrapht graph of flow elements joined by scopes.
 */
package cascading.flow.planner;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.graph.SimpleDirectedGraph;

import cascading.flow.FlowElement;
import cascading.tap.Tap;

public class ElementGraph extends SimpleDirectedGraph<FlowElement, Scope> {

  /** The graph's artificial head and tail. */
  public static class Extent implements FlowElement {

    private final String name;

    public Extent(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public static final Extent head = new Extent("head");
  public static final Extent tail = new Extent("tail");

  private final Map<String, Tap> checkpoints = new LinkedHashMap<>();

  public ElementGraph() {
    super(Scope.class);
  }

  public ElementGraph(ElementGraph elementGraph) {
    this();
    for (FlowElement vertex : elementGraph.vertexSet()) {
      addVertex(vertex);
    }
    for (Scope edge : elementGraph.edgeSet()) {
      addEdge(elementGraph.getEdgeSource(edge), elementGraph.getEdgeTarget(edge), new Scope(edge));
    }
    checkpoints.putAll(elementGraph.checkpoints);
  }

  public Map<String, Tap> getCheckpointsMap() {
    return checkpoints;
  }

  public Set<Tap> getSources() {
    Set<Tap> sources = new LinkedHashSet<>();
    for (Scope scope : outgoingEdgesOf(head)) {
      sources.add((Tap) getEdgeTarget(scope));
    }
    return sources;
  }

  public Set<Tap> getSinks() {
    Set<Tap> sinks = new LinkedHashSet<>();
    for (Scope scope : incomingEdgesOf(tail)) {
      sinks.add((Tap) getEdgeSource(scope));
    }
    return sinks;
  }
}
