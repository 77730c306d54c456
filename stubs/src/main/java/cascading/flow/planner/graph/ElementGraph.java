/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the Cascading 3 graph of flow elements joined by scopes.
 */
package cascading.flow.planner.graph;

import java.util.List;
import java.util.Set;

import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;

public interface ElementGraph {

  Set<FlowElement> vertexSet();

  boolean containsVertex(FlowElement flowElement);

  Set<Scope> incomingEdgesOf(FlowElement flowElement);

  Set<Scope> outgoingEdgesOf(FlowElement flowElement);

  int inDegreeOf(FlowElement flowElement);

  int outDegreeOf(FlowElement flowElement);

  FlowElement getEdgeSource(Scope scope);

  FlowElement getEdgeTarget(Scope scope);

  List<FlowElement> predecessorListOf(FlowElement flowElement);

  List<FlowElement> successorListOf(FlowElement flowElement);

  ElementGraph copyElementGraph();

  void writeDOT(String filename);
}
