/*
 * Serializes local-mode step stats with the same fields in the same order as
 * FlowStepStatsSerializer: header, step type, id, name and counters, then the common status and
 * timing fields. It differs only in reporting LocalStepStats as its handled type and taking that
 * class in serialize.
 */
package driven.management.cascading.json.stats.local;

import cascading.stats.local.LocalStepStats;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.FlowStepStatsSerializer;

import java.io.IOException;

/**
 * Serializes {@link cascading.stats.local.LocalStepStats} objects to JSON.
 */
public class LocalFlowStepStatsSerializer extends FlowStepStatsSerializer<LocalStepStats> {
    @Override
    public Class<LocalStepStats> handledType() {
        // Narrows the parent's FlowStepStats handled type to the local step class.
        return LocalStepStats.class;
    }

    @Override
    public void serialize(LocalStepStats stepStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();

        addHeader(stepStats.getID(), jsonGenerator);
        addStepStats(stepStats, jsonGenerator);
        addCascadingStats(stepStats, jsonGenerator);

        jsonGenerator.writeEndObject();
    }
}
