/*
 * Supplies the counter output for the shared step serializer: aliased metric fields, then the
 * grouped counters object, then derived counts. The derived counts come from walking the step's
 * nodes and their slices, which gives node and slice counts and the total slice run time.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowStepStats;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.stats.FlowStepStatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;

import java.io.IOException;

public class Cascading3FlowStepStatsSerializer
    extends FlowStepStatsSerializer {

    @Override
    protected void writeCounters( CascadingStats cascadingStats, JsonGenerator jsonGenerator ) throws IOException {
        AggregateMetrics aggregated = new AggregateMetrics( cascadingStats );
        aggregated.writeAliasedMetrics( jsonGenerator );
        aggregated.writeCounters( jsonGenerator );
        new DerivedMetrics( ( FlowStepStats ) cascadingStats ).write( jsonGenerator );
    }
}
