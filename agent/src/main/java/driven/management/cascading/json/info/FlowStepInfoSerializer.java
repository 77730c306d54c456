/*
 * Serializes a FlowStepInfo as one JSON object. serialize wraps writeBody, which extends
 * InfoSerializer's header with the step's type, IDs, name, owner, parent links, source/sink/trap
 * taps, an optional status URL and the step descriptor. All of these are written into the shared
 * JsonGenerator in that order.
 */
package driven.management.cascading.json.info;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.json.SerializerUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.ChildSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.StepSchema;

import java.io.IOException;
import java.util.Map;

/**
 * Concrete class writing FlowStepInfo data to JSON.
 *
 * @param <S> the type of FlowStepInfo to write to JSON
 */
public class FlowStepInfoSerializer<S extends FlowStepInfo> extends InfoSerializer<S> {

    /* (non-Javadoc)
     * @see driven.management.json.DocSerializer#handledType()
     * @return FlowStepInfo.class
     */
    @Override
    public Class<S> handledType() {
        // The raw Class hop is what lets Class<FlowStepInfo> be cast to Class<S>; the handled type
        // is FlowStepInfo for every S.
        return (Class<S>) (Class) FlowStepInfo.class;
    }

    /* (non-Javadoc)
     * @see driven.fasterxml.jackson.databind.JsonSerializer#serialize(java.lang.Object, driven.fasterxml.jackson.core.JsonGenerator, driven.fasterxml.jackson.databind.SerializerProvider)
     */
    @Override
    public void serialize(S flowStepInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        jsonGenerator.writeStartObject();
        writeBody(flowStepInfo, jsonGenerator, serializerProvider);
        jsonGenerator.writeEndObject();
    }

    @Override
    protected void writeBody(S flowStepInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        // Must stay first so the header and collection-set fields precede the step fields.
        super.writeBody(flowStepInfo, jsonGenerator, serializerProvider);
        jsonGenerator.writeStringField(ProcessSchema.Process.type, ProcessType.step.toString());
        jsonGenerator.writeStringField(ProcessSchema.Process.id, flowStepInfo.getID());
        jsonGenerator.writeStringField(ProcessSchema.Process.name, flowStepInfo.getName());
        jsonGenerator.writeStringField(StepSchema.Step.processID, flowStepInfo.getProcessID());
        SerializerUtils.writeOwner(jsonGenerator, AppSchema.App.owner);

        jsonGenerator.writeArrayFieldStart(ChildSchema.ProcessChild.parents);
        // Parents are flow then app, plus the cascade only when the step's flow belongs to one.
        // getFlow() must be non-null, since it is dereferenced unconditionally.
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.flow.toString(), flowStepInfo.getFlowID());
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.app.toString(), flowStepInfo.getAppId());
        if (flowStepInfo.getFlow().getCascadeID() != null) {
            SerializerUtils.writeTypeID(jsonGenerator, ProcessType.cascade.toString(), flowStepInfo.getFlow().getCascadeID());
        }
        jsonGenerator.writeEndArray();

        // Each tap group is written under its own key in the same reduced form the flow serializer
        // uses.
        TapSerializer.writeReducedTapsInfo(jsonGenerator, StepSchema.Step.sources, flowStepInfo.getSourceTapInfo());

        TapSerializer.writeReducedTapsInfo(jsonGenerator, StepSchema.Step.sinks, flowStepInfo.getSinkTapInfo());

        TapSerializer.writeReducedTapsInfo(jsonGenerator, StepSchema.Step.traps, flowStepInfo.getTrapTapInfo());

        String statusURL = flowStepInfo.getStatusURL();
        // A missing status URL leaves the key out rather than writing null.
        if (statusURL != null) {
            jsonGenerator.writeStringField(StepSchema.Step.statusURL, statusURL);
        }

        // The descriptor map is expanded by InfoSerializer.writeDescriptor into an object of
        // string arrays.
        writeFlowStepDescriptor(jsonGenerator, flowStepInfo);
    }

    private void writeFlowStepDescriptor(JsonGenerator jsonGenerator, FlowStepInfo flowStepInfo)
            throws IOException {
        String descriptorName = StepSchema.Step.flowStepDescriptor;
        // getFlowStepDescriptor() must be non-null, since writeDescriptor iterates over its keys.
        Map<String, String> flowDescriptor = flowStepInfo.getFlowStepDescriptor();
        writeDescriptor(jsonGenerator, descriptorName, flowDescriptor);
    }
}
