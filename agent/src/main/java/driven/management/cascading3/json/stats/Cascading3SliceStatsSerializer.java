/*
 * Serializes a FlowSliceStats as one JSON object: identity and progress fields, start and finish
 * times, an array with one entry per attempt, the overall status, counters when the stats expose
 * them, and diagnostics. Each attempt entry carries its id, duration, status, tracker URL and,
 * when one can be found, a host name.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.ProvidesCounters;
import cascading.util.Util;

import driven.common.util.StringUtil;
import driven.common.util.URLUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.meta.ProcessType;
import static driven.management.schema.ProcessSchema.Process;
import static driven.management.schema.SliceSchema.Slice;

import java.io.IOException;
import java.util.Map;

public class Cascading3SliceStatsSerializer
    extends StatsSerializer<FlowSliceStats> {

    @Override
    public Class<FlowSliceStats> handledType() {
        return FlowSliceStats.class;
    }

    @Override
    public void serialize( FlowSliceStats sliceStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider )
        throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        addHeader( sliceStats.getID(), jsonGenerator );
        jsonGenerator.writeStringField( Process.type, ProcessType.slice.toString() );
        jsonGenerator.writeStringField( Process.id, sliceStats.getID() );
        // The process slice id fills both the name and the task id fields, while the process step
        // id fills the job id.
        jsonGenerator.writeStringField( Process.name, sliceStats.getProcessSliceID() );
        jsonGenerator.writeStringField( Slice.kind, sliceStats.getKind().toString() );
        jsonGenerator.writeStringField( Slice.taskID, sliceStats.getProcessSliceID() );
        jsonGenerator.writeStringField( Slice.jobID, sliceStats.getProcessStepID() );
        jsonGenerator.writeNumberField( Slice.progress, sliceStats.getProcessProgress() );
        jsonGenerator.writeStringField( Slice.state, sliceStats.getProcessStatus() );
        // A finish time of zero means the slice has not ended, so finished stays false until a
        // finish time is recorded.
        jsonGenerator.writeBooleanField( Process.finished, sliceStats.getProcessFinishTime() != 0 );
        //fill in the start and finish times
        Long[] times = new Long[]{
            sliceStats.getProcessStartTime(),
            sliceStats.getProcessStartTime(),
            sliceStats.getProcessStartTime(),
            sliceStats.getProcessStartTime(),
            sliceStats.getProcessFinishTime()
        };
        writeDurations( jsonGenerator, times );
        boolean failed = false;
        jsonGenerator.writeArrayFieldStart( Slice.attempts );
        Map<Integer, FlowSliceStats.FlowSliceAttempt> attempts = sliceStats.getAttempts();
        FlowSliceStats.FlowSliceAttempt attempt;
        CascadingStats.Status statusFor;
        for( Map.Entry<Integer, FlowSliceStats.FlowSliceAttempt> entry : attempts.entrySet() ) {
            attempt = entry.getValue();
            statusFor = attempt.getStatus();
            if( !failed && statusFor == CascadingStats.Status.FAILED ) {
                failed = true;
            }
            jsonGenerator.writeStartObject();
            jsonGenerator.writeNumberField( Slice.attemptsType.attemptID, attempt.getEventId() );
            jsonGenerator.writeNumberField( Slice.attemptsType.duration, attempt.getProcessDuration() );
            jsonGenerator.writeStringField( Slice.attemptsType.status, statusFor.toString() );
            jsonGenerator.writeStringField( Slice.attemptsType.taskStatus, attempt.getProcessStatus() );
            // The status URL goes through URLUtil.fixMissingHttpProtocol first, and that same
            // value is both written and used as the host fallback below.
            String statusURL = URLUtil.fixMissingHttpProtocol( attempt.getStatusURL() );
            jsonGenerator.writeStringField( Slice.attemptsType.trackerURL, statusURL );
            // The host name is fetched reflectively by method name with no arguments; an empty
            // result triggers the status URL fallback below.
            String hostname = ( String ) Util.invokeInstanceMethodSafe( attempt, "getProcessHostname", null, null );
            // fall back to the host of the status URL
            if( StringUtil.isEmpty( hostname ) ) {
                hostname = URLUtil.parseHostname( statusURL );
            }
            // When neither source yields a host, the field is left out entirely rather than
            // written empty.
            if( !StringUtil.isEmpty( hostname ) ) {
                jsonGenerator.writeStringField( Slice.attemptsType.processHostname, hostname );
            }
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
        // A null status is reported as PENDING, so the status field is always present.
        CascadingStats.Status status = sliceStats.getStatus() != null ? sliceStats.getStatus() : CascadingStats.Status.PENDING;
        jsonGenerator.writeStringField( Process.status, status.name() );
        // Counters are written only when the runtime stats object also implements
        // ProvidesCounters; otherwise the object has no counters field.
        if( sliceStats instanceof ProvidesCounters ) {
            writeCounters( sliceStats, jsonGenerator );
        }
        writeDiagnostics( sliceStats.getDiagnostics(), jsonGenerator );
        jsonGenerator.writeEndObject();
    }

    /**
     * An overload, not an override of the inherited CascadingStats version; serialize calls it
     * with a FlowSliceStats, so this one is picked. It writes the counters object first, then the
     * aliased metric fields, and writes no derived metrics.
     */
    protected void writeCounters( FlowSliceStats sliceStats, JsonGenerator jsonGenerator ) throws IOException {
        AggregateMetrics aggregateMetrics = new AggregateMetrics( ( ProvidesCounters ) sliceStats );
        aggregateMetrics.writeCounters( jsonGenerator );
        aggregateMetrics.writeAliasedMetrics( jsonGenerator );
    }
}
