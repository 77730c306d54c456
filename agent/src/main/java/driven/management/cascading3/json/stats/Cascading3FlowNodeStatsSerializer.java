/*
 * Serializes a FlowNodeStats as one JSON object tagged with the node process type, writing header,
 * id and name, the common Cascading stats, counters and diagnostics in that order. Metrics are
 * rebuilt from the node stats on every call: an AggregateMetrics snapshot of the node's counters,
 * and a DerivedMetrics that walks the node's slices to count them and sum their run times.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;
import driven.management.meta.ProcessType;
import static driven.management.schema.ProcessSchema.Process;

import java.io.IOException;

public class Cascading3FlowNodeStatsSerializer
    extends StatsSerializer<FlowNodeStats> {

    @Override
    public Class<FlowNodeStats> handledType() {
        return FlowNodeStats.class;
    }

    @Override
    public void serialize( FlowNodeStats nodeStats, JsonGenerator jsonGenerator, SerializerProvider provider )
        throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        addHeader( nodeStats.getID(), jsonGenerator );
        jsonGenerator.writeStringField( Process.type, ProcessType.node.toString() );
        jsonGenerator.writeStringField( Process.id, nodeStats.getID() );
        jsonGenerator.writeStringField( Process.name, nodeStats.getName() );
        addCascadingStats( nodeStats, jsonGenerator );
        addNodeStats( nodeStats, jsonGenerator );
        // Trace strings are looked up reflectively by method name, and writeDiagnostics receives
        // whatever that call returns.
        String[] diagnostics = ( String[] ) ReflectUtil.invokeInstanceMethodIfExists( nodeStats, "getThrowableTrace" );
        writeDiagnostics( diagnostics, jsonGenerator );
        jsonGenerator.writeEndObject();
    }

    protected void addNodeStats( FlowNodeStats flowNodeStats, JsonGenerator jsonGenerator ) throws IOException {
        writeCounters( flowNodeStats, jsonGenerator );
    }

    @Override
    protected void writeCounters( CascadingStats cascadingStats, JsonGenerator jsonGenerator ) throws IOException {
        // A fresh snapshot is taken on each call, so the output reflects counter values at
        // serialization time. The cast below holds because addNodeStats passes a FlowNodeStats.
        AggregateMetrics aggregated = new AggregateMetrics( cascadingStats );
        aggregated.writeAliasedMetrics( jsonGenerator );
        aggregated.writeCounters( jsonGenerator );
        new DerivedMetrics( ( FlowNodeStats ) cascadingStats ).write( jsonGenerator );
    }
}
