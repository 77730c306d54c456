/*
 * Serializes an AppStats into one JSON object: header, then app type, id and name, then the common
 * Cascading stats fields, then counters and derived metrics, then diagnostics. The flow, step and
 * node serializers rebuild their metrics from the live stats on each call; this one instead writes
 * the AggregateMetrics and DerivedMetrics that the AppStats already holds.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.state.AppStats;
import driven.management.meta.ProcessType;
import static driven.management.schema.ProcessSchema.Process;

import java.io.IOException;

public class Cascading3AppStatsSerializer extends StatsSerializer<AppStats> {

    @Override
    public Class<AppStats> handledType() {
        return AppStats.class;
    }

    @Override
    public void serialize( AppStats appStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException {
        jsonGenerator.writeStartObject();
        addHeader( appStats.getID(), jsonGenerator );
        addAppStats( appStats, jsonGenerator );
        addCascadingStats( appStats, jsonGenerator );
        writeCounters( appStats, jsonGenerator );
        // The throwable trace is fetched reflectively by method name and cast to a String array,
        // not through a typed call.
        String[] diagnostics = ( String[] ) ReflectUtil.invokeInstanceMethodIfExists( appStats, "getThrowableTrace" );
        writeDiagnostics( diagnostics, jsonGenerator );
        jsonGenerator.writeEndObject();
    }

    void addAppStats( AppStats appStats, JsonGenerator jsonGenerator ) throws IOException {
        jsonGenerator.writeStringField( Process.type, ProcessType.app.toString() );
        jsonGenerator.writeStringField( Process.id, appStats.getID() );
        jsonGenerator.writeStringField( Process.name, appStats.getName() );
    }

    @Override
    protected void writeCounters( CascadingStats cascadingStats, JsonGenerator jsonGenerator ) throws IOException {
        // The cast holds because serialize passes its AppStats here. Aliased metric fields are
        // written first, then the counters object, then the derived counts.
        AppStats stats = ( AppStats ) cascadingStats;
        AggregateMetrics aggregated = stats.getAggregateMetrics();
        aggregated.writeAliasedMetrics( jsonGenerator );
        aggregated.writeCounters( jsonGenerator );
        stats.getDerivedMetrics().write( jsonGenerator );
    }
}
