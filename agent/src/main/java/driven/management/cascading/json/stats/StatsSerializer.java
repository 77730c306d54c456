/*
 * Base for the stats serializers, holding the field writers that cascade, flow and step documents
 * share, all tagged with the Stats document type. addCascadingStats writes the finished flag,
 * status, status time, timestamps, durations and throwable. Subclasses call writeDiagnostics and
 * writeCounters only where they need them. Every writer emits fields into an object the caller has
 * already opened, so calls must come between writeStartObject and writeEndObject.
 */
package driven.management.cascading.json.stats;

import cascading.stats.CascadingStats;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.json.DocSerializer;
import driven.management.json.diagnostics.Diagnostics;
import driven.management.json.diagnostics.DiagnosticsParser;
import driven.management.meta.DocumentConstants;
import static driven.management.schema.ProcessSchema.Process;
import driven.management.util.CascadingUtil;

import java.io.IOException;
import java.util.Collection;

public abstract class StatsSerializer<T> extends DocSerializer<T> {
    @Override
    public String getDocumentType() {
        return "Stats";
    }

    /**
     * Fields come out in this order: finished, status, statusTime, overall duration, timestamps,
     * pairwise durations, then the throwable if there is one.
     */
    protected void addCascadingStats(CascadingStats cascadingStats, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeBooleanField(Process.finished, cascadingStats.isFinished());
        jsonGenerator.writeStringField(Process.status, cascadingStats.getStatus().toString());

        writeStatusTime(cascadingStats, jsonGenerator);

        writeDurations(cascadingStats, jsonGenerator);
        writeThrowable(jsonGenerator, Process.throwable, cascadingStats.getThrowable(), true);
    }

    private void writeStatusTime(CascadingStats cascadingStats, JsonGenerator jsonGenerator) throws IOException {
        long statusTime = CascadingUtil.findCurrentStatusTime(cascadingStats);
        jsonGenerator.writeNumberField(Process.statusTime, statusTime);
    }

    private void writeDurations(CascadingStats cascadingStats, JsonGenerator jsonGenerator) throws IOException {
        // The order is fixed as pending, start, submit, run, finished, because writeDurations
        // reads start at index 1 and finished at index 4 and pairs the indices in this order.
        Long[] times = {
                cascadingStats.getPendingTime(),
                cascadingStats.getStartTime(),
                cascadingStats.getSubmitTime(),
                cascadingStats.getRunTime(),
                cascadingStats.getFinishedTime()
        };

        writeDurations(jsonGenerator, times);
    }

    /**
     * Finds where a duration ending at index ord stops: the first nonzero time at or after ord, or
     * stopTime (the current time) when every time from ord to the last index is zero. Example with
     * stopOrd 5 and times {100,150,0,300,0}: ord 2 returns 300 and ord 4 returns stopTime.
     */
    private Long getNextTime(Long[] times, Long stopTime, int ord, int stopOrd) {
        if (times[ord] != 0) {
            return times[ord];
        } else if (ord + 1 == stopOrd) {
            return stopTime;
        } else {
            return getNextTime(times, stopTime, ord + 1, stopOrd);
        }
    }

    protected void writeDurations(JsonGenerator jsonGenerator, Long[] times) throws IOException {
        long currentTime = System.currentTimeMillis();

        // overall duration
        if (times[1] == 0) {
            jsonGenerator.writeNumberField(Process.duration, 0);
        } else if (times[4] == 0) {
            jsonGenerator.writeNumberField(Process.duration, (currentTime - times[1]));
        } else {
            jsonGenerator.writeNumberField(Process.duration, times[4] - times[1]);
        }

        // status timestamps
        for (int i = 0; i < DocumentConstants.TIME_NAMES.length; i++) {
            jsonGenerator.writeNumberField(DocumentConstants.TIME_NAMES[i], times[i]);
        }

        // durations
        for (int i = 0, count = 0; i < DocumentConstants.TIME_NAMES.length; i++) {
            if (times[i] != 0) {
                for (int j = i + 1; j < DocumentConstants.TIME_NAMES.length; j++, count++) {
                    long stopTime = getNextTime(times, currentTime, j, DocumentConstants.TIME_NAMES.length);
                    // negative durations are clamped to zero
                    jsonGenerator.writeNumberField(DocumentConstants.DURATIONS[count], Math.max(0, stopTime - times[i]));
                }
            } else {
                count += (DocumentConstants.TIME_NAMES.length - 1) - i;
            }
        }
    }

    /**
     * A null throwable writes nothing, so the field is absent rather than null. The cause is
     * written one level deep only, because the nested call passes withCause false; a throwable
     * that is its own cause is skipped.
     */
    protected void writeThrowable(JsonGenerator jsonGenerator, String fieldName, Throwable throwable, boolean withCause) throws IOException {
        if (throwable == null) {
            return;
        }

        jsonGenerator.writeObjectFieldStart(fieldName);

        jsonGenerator.writeStringField(Process.throwableType.message, throwable.getMessage());
        jsonGenerator.writeStringField(Process.throwableType.type, throwable.getClass().getName());

        StackTraceElement[] trace = throwable.getStackTrace();

        jsonGenerator.writeArrayFieldStart(Process.throwableType.trace);
        for (StackTraceElement element : trace) {
            jsonGenerator.writeString(element.toString());
        }
        jsonGenerator.writeEndArray();

        if (withCause && throwable.getCause() != null && throwable.getCause() != throwable) {
            writeThrowable(jsonGenerator, Process.throwableType.cause, throwable.getCause(), false);
        }

        jsonGenerator.writeEndObject();
    }

    /**
     * The trace array is always written, and it is empty when diagnostics is null. The four
     * failure fields parsed by DiagnosticsParser appear only for a non-empty trace.
     */
    protected void writeDiagnostics(String[] diagnostics, JsonGenerator jsonGenerator) throws IOException {
        if (diagnostics == null) {
            diagnostics = new String[0];
        }

        jsonGenerator.writeArrayFieldStart(Process.trace);
        for (String element : diagnostics) {
            jsonGenerator.writeString(element);
        }
        jsonGenerator.writeEndArray();

        if (diagnostics.length != 0) {
            Diagnostics diagnosticsData = DiagnosticsParser.parse(diagnostics);

            jsonGenerator.writeStringField(Process.failedBranchName, diagnosticsData.branchName);
            jsonGenerator.writeStringField(Process.failedPipeLocation, diagnosticsData.pipeLocation);
            jsonGenerator.writeStringField(Process.failedCause, diagnosticsData.failureCause);
            jsonGenerator.writeStringField(Process.failedMethodLocation, diagnosticsData.failedMethodLocation);
        }
    }

    protected void writeCounters(CascadingStats cascadingStats, JsonGenerator jsonGenerator) throws IOException {
        Collection<String> groups = cascadingStats.getCounterGroups();

        jsonGenerator.writeObjectFieldStart(Process.counters);

        for (String group : groups) {
            // Dots in group names become colons before they are used as field names, so group a.b
            // is written as a:b; counter names are written unchanged.
            jsonGenerator.writeObjectFieldStart(group.replace('.', ':'));

            Collection<String> counters = cascadingStats.getCountersFor(group);

            for (String counter : counters) {
                jsonGenerator.writeNumberField(counter, cascadingStats.getCounterValue(group, counter));
            }

            jsonGenerator.writeEndObject();
        }

        jsonGenerator.writeEndObject();
    }
}
