/*
 * Writes a cascade's stats as one JSON object. It writes the shared header, then the cascade's
 * type, id, name and flow count, then the status, timing and throwable fields that StatsSerializer
 * adds to every stats document. The three writes in serialize run in that fixed order between one
 * start and end object pair.
 */
package driven.management.cascading.json.stats;

import cascading.stats.CascadeStats;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.meta.ProcessType;
import static driven.management.schema.CascadeSchema.Cascade;
import static driven.management.schema.ProcessSchema.Process;

import java.io.IOException;

public class CascadeStatsSerializer extends StatsSerializer<CascadeStats> {
    @Override
    public Class<CascadeStats> handledType() {
        return CascadeStats.class;
    }

    @Override
    public void serialize(CascadeStats cascadeStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();

        addHeader(cascadeStats.getID(), jsonGenerator);
        addCascadeStats(cascadeStats, jsonGenerator);
        addCascadingStats(cascadeStats, jsonGenerator);

        jsonGenerator.writeEndObject();
    }

    void addCascadeStats(CascadeStats cascadeStats, JsonGenerator jsonGenerator) throws IOException {
        // The type field is what tells cascade documents apart from flow and step documents, which
        // use the same Process field names.
        jsonGenerator.writeStringField(Process.type, ProcessType.cascade.toString());

        jsonGenerator.writeStringField(Process.id, cascadeStats.getID());
        jsonGenerator.writeStringField(Process.name, cascadeStats.getName());

        // childCount holds the number of flows in the cascade.
        jsonGenerator.writeNumberField(Cascade.childCount, cascadeStats.getFlowCount());
    }
}
