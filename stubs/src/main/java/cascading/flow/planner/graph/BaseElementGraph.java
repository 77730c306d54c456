/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: an element graph held in a jgrapht directed graph.
 */
package cascading.flow.planner.graph;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.Graphs;
import org.jgrapht.graph.SimpleDirectedGraph;

import cascading.CascadingException;
import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;

public abstract class BaseElementGraph implements ElementGraph {

  protected DirectedGraph<FlowElement, Scope> graph = new SimpleDirectedGraph<>(Scope.class);

  public void copyFrom(BaseElementGraph elementGraph) {
    Graphs.addGraph(graph, elementGraph.graph);
  }

  public boolean addVertex(FlowElement flowElement) {
    return graph.addVertex(flowElement);
  }

  public boolean addEdge(FlowElement source, FlowElement target, Scope scope) {
    return graph.addEdge(source, target, scope);
  }

  public boolean addHeadVertex(FlowElement flowElement) {
    addVertex(Extent.head);
    return addEdge(Extent.head, flowElement, new Scope());
  }

  public boolean addTailVertex(FlowElement flowElement) {
    addVertex(Extent.tail);
    return addEdge(flowElement, Extent.tail, new Scope());
  }

  public Set<FlowElement> vertexSetCopy() {
    return new LinkedHashSet<>(graph.vertexSet());
  }

  @Override
  public Set<FlowElement> vertexSet() {
    return graph.vertexSet();
  }

  @Override
  public boolean containsVertex(FlowElement flowElement) {
    return graph.containsVertex(flowElement);
  }

  @Override
  public Set<Scope> incomingEdgesOf(FlowElement flowElement) {
    return graph.incomingEdgesOf(flowElement);
  }

  @Override
  public Set<Scope> outgoingEdgesOf(FlowElement flowElement) {
    return graph.outgoingEdgesOf(flowElement);
  }

  @Override
  public int inDegreeOf(FlowElement flowElement) {
    return graph.inDegreeOf(flowElement);
  }

  @Override
  public int outDegreeOf(FlowElement flowElement) {
    return graph.outDegreeOf(flowElement);
  }

  @Override
  public FlowElement getEdgeSource(Scope scope) {
    return graph.getEdgeSource(scope);
  }

  @Override
  public FlowElement getEdgeTarget(Scope scope) {
    return graph.getEdgeTarget(scope);
  }

  @Override
  public List<FlowElement> predecessorListOf(FlowElement flowElement) {
    return Graphs.predecessorListOf(graph, flowElement);
  }

  @Override
  public List<FlowElement> successorListOf(FlowElement flowElement) {
    return Graphs.successorListOf(graph, flowElement);
  }

  /**
   * This stub writes only bare edges, each vertex labelled by its toString, and wraps any
   * IOException in a CascadingException; Cascading's own export writes a fuller DOT file with
   * vertex and edge attributes.
   */
  @Override
  public void writeDOT(String filename) {
    try (Writer writer = new FileWriter(filename)) {
      writer.write("digraph G {\n");
      for (Scope scope : graph.edgeSet()) {
        writer.write("  \"" + graph.getEdgeSource(scope) + "\" -> \"" + graph.getEdgeTarget(scope) + "\";\n");
      }
      writer.write("}\n");
    } catch (IOException exception) {
      throw new CascadingException("unable to write: " + filename, exception);
    }
  }
}
