/*
 * Serializes a HadoopFlowStepInfo as a single JSON object whose fields all come from the inherited
 * writeBody.
 */
package driven.management.cascading2.json.info.hadoop;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.info.FlowStepInfoSerializer;
import driven.management.cascading2.info.hadoop.HadoopFlowStepInfo;

import java.io.IOException;

public class HadoopFlowStepInfoSerializer extends FlowStepInfoSerializer<HadoopFlowStepInfo> {

    @Override
    public Class<HadoopFlowStepInfo> handledType() {
        return HadoopFlowStepInfo.class;
    }

    @Override
    public void serialize(HadoopFlowStepInfo flowStepInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // The object is opened before writeBody and closed after it, so every field that writeBody
        // emits lands inside this one object.
        jsonGenerator.writeStartObject();
        writeBody(flowStepInfo, jsonGenerator, serializerProvider);
        jsonGenerator.writeEndObject();
    }
}
