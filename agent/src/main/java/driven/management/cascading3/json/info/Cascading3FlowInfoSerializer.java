/*
 * Serializes Cascading 3 flow metadata as one JSON object. The object holds the shared flow body
 * from the base class and the planner info. When the flow has a step graph, it also holds an array
 * of that graph's edges, each written by the registered ProcessEdge serializer.
 */
package driven.management.cascading3.json.info;

import cascading.flow.planner.process.FlowStepGraph;
import cascading.flow.planner.process.ProcessEdge;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.info.FlowInfoSerializer;
import driven.management.cascading3.info.Cascading3FlowInfo;
import driven.management.schema.FlowSchema;

import java.io.IOException;
import java.util.Set;

public class Cascading3FlowInfoSerializer extends FlowInfoSerializer<Cascading3FlowInfo> {
  @Override
  public Class<Cascading3FlowInfo> handledType() {
    return Cascading3FlowInfo.class;
  }

  @Override
  public void serialize(Cascading3FlowInfo flowInfo, JsonGenerator jsonGenerator,
      SerializerProvider serializerProvider) throws IOException {
    jsonGenerator.writeStartObject();
    writeBody(flowInfo, jsonGenerator, serializerProvider);
    jsonGenerator.writeObjectField(FlowSchema.Flow.plannerInfo, flowInfo.getPlannerInfo());

    FlowStepGraph flowStepGraph = flowInfo.getStepGraph();
    // Without a step graph, the flowStepGraph field is left out entirely rather than written as an
    // empty array.
    if (flowStepGraph != null) {
      writeFlowStepGraph(jsonGenerator, flowStepGraph);
    }

    jsonGenerator.writeEndObject();
  }

  private void writeFlowStepGraph(JsonGenerator jsonGenerator, FlowStepGraph flowStepGraph) throws IOException {
    Set<ProcessEdge> edges = flowStepGraph.edgeSet();
    jsonGenerator.writeArrayFieldStart(FlowSchema.Flow.flowStepGraph);
    // Edges are written in the edge set's iteration order, and writeObject hands each one to the
    // codec's serializer for ProcessEdge.
    for (ProcessEdge edge : edges) {
      jsonGenerator.writeObject(edge);
    }
    jsonGenerator.writeEndArray();
  }
}
