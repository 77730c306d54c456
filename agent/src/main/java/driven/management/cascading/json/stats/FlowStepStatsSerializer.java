/*
 * Writes a flow step's stats as one JSON object: header, then the step's type, id, name and
 * counter groups, then the common status and timing fields. The type parameter lets subclasses
 * such as LocalFlowStepStatsSerializer narrow the handled type while reusing addStepStats.
 */
package driven.management.cascading.json.stats;

import cascading.stats.FlowStepStats;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.meta.ProcessType;
import static driven.management.schema.ProcessSchema.Process;

import java.io.IOException;

public class FlowStepStatsSerializer<T extends FlowStepStats> extends StatsSerializer<T> {
    @Override
    public Class<T> handledType() {
        // FlowStepStats.class is a Class<FlowStepStats>, not a Class<T>, so it is cast through a
        // raw Class to fit the generic return type; LocalFlowStepStatsSerializer overrides this
        // with its own class.
        return (Class<T>) (Class) FlowStepStats.class;
    }

    @Override
    public void serialize(FlowStepStats stepStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();

        addHeader(stepStats.getID(), jsonGenerator);
        addStepStats(stepStats, jsonGenerator);
        addCascadingStats(stepStats, jsonGenerator);

        jsonGenerator.writeEndObject();
    }

    protected void addStepStats(FlowStepStats flowStepStats, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStringField(Process.type, ProcessType.step.toString());

        jsonGenerator.writeStringField(Process.id, flowStepStats.getID());
        jsonGenerator.writeStringField(Process.name, flowStepStats.getName());

        // Counters are written here, so among the shown serializers only step documents carry a
        // counters object.
        writeCounters(flowStepStats, jsonGenerator);
    }
}
