/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: static helpers over element graphs.
 */
package cascading.flow.planner.graph;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DirectedMaskSubgraph;
import org.jgrapht.graph.MaskFunctor;
import org.jgrapht.traverse.TopologicalOrderIterator;

import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;
import cascading.tap.Tap;
import cascading.util.Util;

public class ElementGraphs {

  public static DirectedGraph<FlowElement, Scope> directed(ElementGraph elementGraph) {
    return ((BaseElementGraph) elementGraph).graph;
  }

  public static Iterator<FlowElement> getTopologicalIterator(ElementGraph elementGraph) {
    return new TopologicalOrderIterator<>(directed(elementGraph));
  }

  /** The graph without its head and tail extents. */
  public static ElementGraph asExtentMaskedSubGraph(ElementGraph elementGraph) {
    ElementDirectedGraph masked = new ElementDirectedGraph();
    masked.graph = new DirectedMaskSubgraph<>(directed(elementGraph), new MaskFunctor<FlowElement, Scope>() {
      @Override
      public boolean isEdgeMasked(Scope scope) {
        return false;
      }

      @Override
      public boolean isVertexMasked(FlowElement flowElement) {
        return flowElement instanceof Extent;
      }
    });
    return masked;
  }

  /** A hash of the graph's elements and edges, the same for equal graphs. */
  public static String canonicalHash(ElementGraph elementGraph) {
    StringBuilder buffer = new StringBuilder();
    Iterator<FlowElement> iterator = getTopologicalIterator(elementGraph);
    while (iterator.hasNext()) {
      FlowElement element = iterator.next();
      buffer.append(element).append(':').append(elementGraph.outDegreeOf(element)).append(';');
    }
    return Util.createID(buffer.toString());
  }

  public static Set<Tap> findSources(ElementGraph elementGraph) {
    Set<Tap> sources = new LinkedHashSet<>();
    for (FlowElement element : elementGraph.vertexSet()) {
      if (element instanceof Tap && (elementGraph.inDegreeOf(element) == 0 || elementGraph.predecessorListOf(element).contains(Extent.head))) {
        sources.add((Tap) element);
      }
    }
    return sources;
  }

  public static Set<Tap> findSinks(ElementGraph elementGraph) {
    Set<Tap> sinks = new LinkedHashSet<>();
    for (FlowElement element : elementGraph.vertexSet()) {
      if (element instanceof Tap && (elementGraph.outDegreeOf(element) == 0 || elementGraph.successorListOf(element).contains(Extent.tail))) {
        sinks.add((Tap) element);
      }
    }
    return sinks;
  }
}
