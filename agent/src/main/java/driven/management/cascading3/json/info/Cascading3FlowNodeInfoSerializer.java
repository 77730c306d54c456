/*
 * Serializes Cascading 3 flow node metadata as a single JSON object. serialize only opens and
 * closes the object; writeBody fills it. writeBody first writes the shared info fields, then the
 * node's identity, its parent chain, tap summaries, element graph and annotations, and finally the
 * node descriptor. The parents come from the app, flow and step IDs, plus the cascade ID when the
 * node's flow has one.
 */
package driven.management.cascading3.json.info;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.cascading.json.info.InfoSerializer;
import driven.management.cascading3.info.Cascading3FlowNodeInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.NodeSchema;
import driven.management.schema.ProcessSchema;

import java.io.IOException;
import java.util.Map;

public class Cascading3FlowNodeInfoSerializer extends InfoSerializer<Cascading3FlowNodeInfo> {
  @Override
  public Class<Cascading3FlowNodeInfo> handledType() {
    return Cascading3FlowNodeInfo.class;
  }

  @Override
  public void serialize(Cascading3FlowNodeInfo flowNodeInfo, JsonGenerator jsonGenerator,
      SerializerProvider serializerProvider) throws IOException {
    jsonGenerator.writeStartObject();
    writeBody(flowNodeInfo, jsonGenerator, serializerProvider);
    jsonGenerator.writeEndObject();
  }

  @Override
  protected void writeBody(Cascading3FlowNodeInfo info, JsonGenerator jsonGenerator,
      SerializerProvider serializerProvider) throws IOException {
    super.writeBody(info, jsonGenerator, serializerProvider);
    // The type is always node for records written here.
    jsonGenerator.writeStringField(ProcessSchema.Process.type, ProcessType.node.toString());
    jsonGenerator.writeStringField(ProcessSchema.Process.id, info.getID());
    jsonGenerator.writeStringField(ProcessSchema.Process.name, info.getName());
    // The ordinal is read from the underlying FlowNode rather than from the info object, so
    // getFlowNode must not return null.
    jsonGenerator.writeNumberField(NodeSchema.Node.ordinal, info.getFlowNode().getOrdinal());
    // Kind and process ID are optional: a null value leaves the field out instead of writing JSON
    // null.
    if (info.getKind() != null) {
      jsonGenerator.writeStringField(NodeSchema.Node.kind, info.getKind());
    }
    if (info.getProcessID() != null) {
      jsonGenerator.writeStringField(NodeSchema.Node.processID, info.getProcessID());
    }
    // The owner is written under the app schema's owner key, even in a node record.
    SerializerUtils.writeOwner(jsonGenerator, AppSchema.App.owner);
    jsonGenerator.writeArrayFieldStart(NodeSchema.Node.parents);
    SerializerUtils.writeTypeID(jsonGenerator, ProcessType.app.toString(), info.getAppID());
    SerializerUtils.writeTypeID(jsonGenerator, ProcessType.flow.toString(), info.getFlowID());
    // The step entry takes its ID from getDocumentParentID, not from a step-specific getter.
    SerializerUtils.writeTypeID(jsonGenerator, ProcessType.step.toString(), info.getDocumentParentID());
    // Reaching the cascade ID goes from step to flow, so neither may be null. A null cascade ID
    // leaves the parents array with three entries: app, flow and step.
    String cascadeID = info.getFlowStep().getFlow().getCascadeID();
    if (cascadeID != null) {
      SerializerUtils.writeTypeID(jsonGenerator, ProcessType.cascade.toString(), cascadeID);
    }
    jsonGenerator.writeEndArray();
    // Sources, sinks and traps each get the reduced tap form under their own key.
    TapSerializer.writeReducedTapsInfo(jsonGenerator, NodeSchema.Node.sources, info.getSourceTapInfo());
    TapSerializer.writeReducedTapsInfo(jsonGenerator, NodeSchema.Node.sinks, info.getSinkTapInfo());
    TapSerializer.writeReducedTapsInfo(jsonGenerator, NodeSchema.Node.traps, info.getTrapTapInfo());
    jsonGenerator.writeObjectFieldStart(NodeSchema.Node.graph);
    jsonGenerator.writeObject(info.getElementGraphInfo());
    jsonGenerator.writeEndObject();
    jsonGenerator.writeObjectField(NodeSchema.Node.processAnnotations, info.getProcessAnnotations());
    // isSynthetic is always false for nodes written by this serializer.
    jsonGenerator.writeBooleanField(NodeSchema.Node.isSynthetic, false);
    writeFlowNodeDescriptor(jsonGenerator, info);
  }

  private void writeFlowNodeDescriptor(JsonGenerator jsonGenerator, Cascading3FlowNodeInfo flowNodeInfo)
      throws IOException {
    // Passes the flowNodeDescriptor key and the info's descriptor map to the base writeDescriptor.
    String descriptor = NodeSchema.Node.flowNodeDescriptor;
    Map<String, String> flowDescriptor = flowNodeInfo.getFlowNodeDescriptor();
    writeDescriptor(jsonGenerator, descriptor, flowDescriptor);
  }
}
