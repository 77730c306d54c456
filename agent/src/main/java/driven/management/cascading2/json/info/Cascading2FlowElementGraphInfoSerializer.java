package driven.management.cascading2.json.info;

import cascading.flow.FlowElement;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.Scope;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.info.ElementGraphInfoSerializer;
import driven.management.meta.GraphType;

import java.io.IOException;

/**
 * Leaves out scopes whose source or target is one of the element graph's extents.
 */
public class Cascading2FlowElementGraphInfoSerializer extends ElementGraphInfoSerializer {
    @Override
    protected void writeScope(JsonGenerator jsonGenerator, Scope scope, FlowElement edgeSource, FlowElement edgeTarget, Boolean logicalEdge, GraphType scopeEdgeType) throws IOException {
        // Edges touching an extent are dropped before anything is written, so the output never
        // holds a scope that ends at an extent.
        if(edgeSource instanceof ElementGraph.Extent || edgeTarget instanceof ElementGraph.Extent ) {
            //don't write these to json
            return;
        }

        super.writeScope(jsonGenerator, scope, edgeSource, edgeTarget, logicalEdge, scopeEdgeType);
    }
}
