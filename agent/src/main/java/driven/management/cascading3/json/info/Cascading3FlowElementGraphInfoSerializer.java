/*
 * Narrows the shared element-graph serialization for Cascading 3 by dropping any scope edge that
 * touches an Extent before the base class writes it.
 */
package driven.management.cascading3.json.info;

import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.Extent;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.info.ElementGraphInfoSerializer;
import driven.management.meta.GraphType;

import java.io.IOException;

public class Cascading3FlowElementGraphInfoSerializer extends ElementGraphInfoSerializer {
  @Override
  protected void writeScope(JsonGenerator jsonGenerator, Scope scope,
      FlowElement edgeSource, FlowElement edgeTarget,
      Boolean logicalEdge, GraphType scopeEdgeType) throws IOException {
    // An Extent at either end is enough to drop the edge. The base writeScope is then never called
    // for it.
    if (edgeSource instanceof Extent || edgeTarget instanceof Extent) {
      // skip scope edges that involve synthetic extent nodes
      return;
    }

    super.writeScope(jsonGenerator, scope, edgeSource, edgeTarget, logicalEdge, scopeEdgeType);
  }
}
