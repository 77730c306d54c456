/*
 * Writes a FlowSliceInfo as one JSON object. The inherited writeBody supplies only the header, and
 * serialize then adds the slice's type, IDs, kind, name, optional status, owner and a parents
 * array built by writeParents.
 */
package driven.management.cascading.json.info;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.SliceSchema;

import java.io.IOException;

public class FlowSliceInfoSerializer extends InfoSerializer<FlowSliceInfo> {

    @Override
    public Class<FlowSliceInfo> handledType() {
        return FlowSliceInfo.class;
    }

    /* (non-Javadoc)
     * @see driven.fasterxml.jackson.databind.JsonSerializer#serialize(java.lang.Object, driven.fasterxml.jackson.core.JsonGenerator, driven.fasterxml.jackson.databind.SerializerProvider)
     */
    @Override
    public void serialize(FlowSliceInfo flowSliceInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        jsonGenerator.writeStartObject();
        writeBody(flowSliceInfo, jsonGenerator, serializerProvider);
        // Unlike the flow and step serializers, the slice fields are written in serialize itself
        // after writeBody, since this class does not override writeBody.
        jsonGenerator.writeStringField(ProcessSchema.Process.type, ProcessType.slice.toString());
        jsonGenerator.writeStringField(ProcessSchema.Process.id, flowSliceInfo.getID());
        // getKind() must be non-null here because toString() is called on it without a check,
        // whereas status is skipped when null.
        jsonGenerator.writeStringField(SliceSchema.Slice.kind, flowSliceInfo.getKind().toString());
        jsonGenerator.writeStringField(ProcessSchema.Process.name, flowSliceInfo.getName());
        jsonGenerator.writeStringField(SliceSchema.Slice.parentProcessID, flowSliceInfo.getParentProcessID());
        jsonGenerator.writeStringField(SliceSchema.Slice.processID, flowSliceInfo.getProcessID());
        if(flowSliceInfo.getStatus() != null)
            jsonGenerator.writeStringField(ProcessSchema.Process.status, flowSliceInfo.getStatus().toString());
        SerializerUtils.writeOwner(jsonGenerator, AppSchema.App.owner);
        writeParents(jsonGenerator, flowSliceInfo);

        jsonGenerator.writeEndObject();
    }

    protected void writeParents(JsonGenerator jsonGenerator, FlowSliceInfo flowSliceInfo) throws IOException {
        // Parents run from the outermost process inward: app, flow, step, then node, each written
        // as a type/ID pair. The method must be called while the slice object is still open.
        jsonGenerator.writeArrayFieldStart(SliceSchema.Slice.parents);
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.app.toString(), flowSliceInfo.getAppID());
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.flow.toString(), flowSliceInfo.getFlowID());
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.step.toString(), flowSliceInfo.getStepID());
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.node.toString(), flowSliceInfo.getNodeID());
        jsonGenerator.writeEndArray();
    }
}
