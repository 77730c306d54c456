/*
 * Serializes Cascading 3 flow step metadata as one JSON object. The object holds the shared step
 * body from the base class, then the step's node graph as an array of edges when present, then the
 * step's process annotations.
 */
package driven.management.cascading3.json.info;

import cascading.flow.FlowStep;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.flow.planner.process.ProcessEdge;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.info.FlowStepInfoSerializer;
import driven.management.cascading3.info.Cascading3FlowStepInfo;
import driven.management.schema.StepSchema;

import java.io.IOException;
import java.util.Set;

public class Cascading3FlowStepInfoSerializer extends FlowStepInfoSerializer<Cascading3FlowStepInfo> {
  @Override
  public Class<Cascading3FlowStepInfo> handledType() {
    return Cascading3FlowStepInfo.class;
  }

  @Override
  public void serialize(Cascading3FlowStepInfo flowStepInfo, JsonGenerator jsonGenerator,
      SerializerProvider serializerProvider) throws IOException {
    jsonGenerator.writeStartObject();
    writeBody(flowStepInfo, jsonGenerator, serializerProvider);

    FlowStep flowStep = flowStepInfo.getFlowStep();
    // The node graph comes from the FlowStep held by the info object, so getFlowStep must not
    // return null.
    FlowNodeGraph flowNodeGraph = flowStep.getFlowNodeGraph();
    // With no node graph, the flowNodeGraph field is left out, but the annotations are still
    // written.
    if (flowNodeGraph != null) {
      writeFlowNodeGraph(jsonGenerator, flowNodeGraph);
    }

    jsonGenerator.writeObjectField(StepSchema.Step.processAnnotations, flowStepInfo.getProcessAnnotations());

    jsonGenerator.writeEndObject();
  }

  private void writeFlowNodeGraph(JsonGenerator jsonGenerator, FlowNodeGraph flowNodeGraph) throws IOException {
    Set<ProcessEdge> edges = flowNodeGraph.edgeSet();
    jsonGenerator.writeArrayFieldStart(StepSchema.Step.flowNodeGraph);
    // Each edge goes through the registered ProcessEdge serializer, in the edge set's iteration
    // order.
    for (ProcessEdge edge : edges) {
      jsonGenerator.writeObject(edge);
    }

    jsonGenerator.writeEndArray();
  }
}
