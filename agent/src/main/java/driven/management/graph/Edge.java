/*
 * Builds a plain map describing a directed edge, holding the source id, target id and edge type
 * under EdgeSchema keys.
 */
package driven.management.graph;

import driven.management.schema.EdgeSchema;

import java.util.HashMap;
import java.util.Map;

public class Edge {
    public static Map<String, Object> createEdge(String sourceId, String targetId, String type) {
        Map<String, Object> edgeMap = new HashMap<>();

        edgeMap.put(EdgeSchema.Edge.sourceID, sourceId);
        edgeMap.put(EdgeSchema.Edge.targetID, targetId);
        edgeMap.put(EdgeSchema.Edge.edgeType, type);

        return edgeMap;
    }
}
