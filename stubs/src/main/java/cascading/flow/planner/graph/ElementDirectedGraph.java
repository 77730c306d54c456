/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a plain element graph.
 */
package cascading.flow.planner.graph;

public class ElementDirectedGraph extends BaseElementGraph {

  public ElementDirectedGraph() {
  }

  public ElementDirectedGraph(ElementGraph elementGraph) {
    if (elementGraph != null) {
      copyFrom((BaseElementGraph) elementGraph);
    }
  }

  @Override
  public ElementGraph copyElementGraph() {
    return new ElementDirectedGraph(this);
  }
}
