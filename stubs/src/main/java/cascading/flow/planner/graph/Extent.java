/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the artificial head and tail of an element graph.
 */
package cascading.flow.planner.graph;

import cascading.flow.FlowElement;

public class Extent implements FlowElement {

  public static final Extent head = new Extent("head");
  public static final Extent tail = new Extent("tail");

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
