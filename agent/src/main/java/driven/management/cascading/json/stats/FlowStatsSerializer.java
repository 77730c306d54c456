/*
 * Writes a flow's stats as one JSON object: header, flow type, id and name, then the common status
 * and timing fields. It ends with a diagnostics trace and any failure location parsed from it.
 * Only this serializer writes a trace, and it reads the trace by reflection rather than by a
 * direct call.
 */
package driven.management.cascading.json.stats;

import cascading.stats.FlowStats;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.meta.ProcessType;
import static driven.management.schema.ProcessSchema.Process;

import java.io.IOException;

public class FlowStatsSerializer extends StatsSerializer<FlowStats> {
    @Override
    public Class<FlowStats> handledType() {
        return FlowStats.class;
    }

    @Override
    public void serialize(FlowStats flowStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();

        addHeader(flowStats.getID(), jsonGenerator);
        addFlowStats(flowStats, jsonGenerator);
        addCascadingStats(flowStats, jsonGenerator);

        // getThrowableTrace may not exist on every FlowStats implementation
        String[] diagnostics = (String[]) ReflectUtil.invokeInstanceMethodIfExists(flowStats, "getThrowableTrace");
        // A null result is written as an empty trace array, and the parsed failure fields are then
        // left out.
        writeDiagnostics(diagnostics, jsonGenerator);

        jsonGenerator.writeEndObject();
    }

    protected void addFlowStats(FlowStats flowStats, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStringField(Process.type, ProcessType.flow.toString());

        jsonGenerator.writeStringField(Process.id, flowStats.getID());
        jsonGenerator.writeStringField(Process.name, flowStats.getName());
    }
}
