/*
 * Writes one edge of a Cascading 3 process graph as a flat JSON object with its ID, a fixed graph
 * type, the IDs of the processes at its source and sink ends, and its annotations.
 */
package driven.management.cascading3.json.common;

import cascading.flow.planner.process.ProcessEdge;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.meta.GraphType;
import driven.management.schema.ProcessEdgeSchema;

import java.io.IOException;

public class ProcessEdgeSerializer extends CascadingSerializer<ProcessEdge> {
  @Override
  public Class<ProcessEdge> handledType() {
    return ProcessEdge.class;
  }

  @Override
  public void serialize(ProcessEdge edge, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
      throws IOException {
    jsonGenerator.writeStartObject();
    jsonGenerator.writeStringField(ProcessEdgeSchema.ProcessEdge.id, edge.getID());
    // The graph type is always node, whether the edge comes from a flow's step graph or from a
    // step's node graph.
    jsonGenerator.writeStringField(ProcessEdgeSchema.ProcessEdge.graphType, GraphType.node.toString());
    jsonGenerator.writeStringField(ProcessEdgeSchema.ProcessEdge.sourceID, edge.getSourceProcessID());
    jsonGenerator.writeStringField(ProcessEdgeSchema.ProcessEdge.targetID, edge.getSinkProcessID());
    // Annotations go through writeObjectField, so the generator's codec chooses how they are
    // written.
    jsonGenerator.writeObjectField(ProcessEdgeSchema.ProcessEdge.properties, edge.getEdgeAnnotations());
    jsonGenerator.writeEndObject();
  }
}
