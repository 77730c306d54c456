/*
 * Serializes a Cascading2FlowNodeInfo to JSON by writing the inherited node body and then marking
 * the object as a synthetic node, adding type, id, a true isSynthetic flag, the kind and a parents
 * array. The parents array lists the app, flow and step ids in that order, followed by the cascade
 * id only when the node's flow belongs to a cascade.
 */
package driven.management.cascading2.json.info;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.json.info.FlowNodeInfoSerializer;
import driven.management.cascading2.info.Cascading2FlowNodeInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.NodeSchema;
import driven.management.schema.ProcessSchema;

import java.io.IOException;

public class Cascading2FlowNodeInfoSerializer extends FlowNodeInfoSerializer<Cascading2FlowNodeInfo> {
    @Override
    public Class<Cascading2FlowNodeInfo> handledType() {
        return Cascading2FlowNodeInfo.class;
    }

    /**
     * Additional info:
     *   type: 'node',
     *   id: node id,
     *   isSynthetic: true,
     *   kind: node kind
     */
    @Override
    public void writeBody(Cascading2FlowNodeInfo info, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // The inherited fields come first, and this method opens and closes no object itself, so
        // the synthetic fields below land in the same JSON object as the inherited ones.
        super.writeBody(info, jsonGenerator, serializerProvider);

        // additionally write out synthetic fields to indicate this elementgraph is actually
        // a synthetic node within a flow step
        jsonGenerator.writeStringField( ProcessSchema.Process.type, ProcessType.node.toString() );
        jsonGenerator.writeStringField( ProcessSchema.Process.id, info.getID() );
        jsonGenerator.writeBooleanField(NodeSchema.Node.isSynthetic, Boolean.TRUE );
        jsonGenerator.writeStringField(NodeSchema.Node.kind, info.getKind());
        writeParents(info, jsonGenerator);
    }

    void writeParents(FlowNodeInfo flowNodeInfo, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeArrayFieldStart(NodeSchema.Node.parents);
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.app.toString(), flowNodeInfo.getAppID());
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.flow.toString(), flowNodeInfo.getFlowID());
        // The step entry takes the node's document parent id rather than a separate step id.
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.step.toString(), flowNodeInfo.getDocumentParentID());
        String cascadeID = flowNodeInfo.getFlowStep().getFlow().getCascadeID();
        // A flow outside a cascade has a null cascade id, and the entry is then left out, so the
        // array holds three entries instead of four.
        if(cascadeID != null) {
            SerializerUtils.writeTypeID(jsonGenerator, ProcessType.cascade.toString(), cascadeID);
        }
        jsonGenerator.writeEndArray();
    }
}
