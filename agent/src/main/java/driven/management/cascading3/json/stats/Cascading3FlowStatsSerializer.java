/*
 * Extends the shared flow serializer so that the Cascading 3 counters and derived metrics are
 * written into the same JSON object, after the inherited flow fields.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.stats.FlowStatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;

import java.io.IOException;

public class Cascading3FlowStatsSerializer
    extends FlowStatsSerializer {

    @Override
    protected void addFlowStats( FlowStats flowStats, JsonGenerator jsonGenerator )
        throws IOException {
        super.addFlowStats( flowStats, jsonGenerator );
        writeCounters( flowStats, jsonGenerator );
    }

    @Override
    protected void writeCounters( CascadingStats cascadingStats, JsonGenerator jsonGenerator ) throws IOException {
        // Counters are snapshotted on each call. DerivedMetrics descends from the flow to its
        // steps, nodes and slices, so the flow entry carries step, node and slice counts.
        AggregateMetrics aggregateMetrics = new AggregateMetrics( cascadingStats );
        aggregateMetrics.writeAliasedMetrics( jsonGenerator );
        aggregateMetrics.writeCounters( jsonGenerator );
        new DerivedMetrics( ( FlowStats ) cascadingStats ).write( jsonGenerator );
    }
}
