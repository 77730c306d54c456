/*
 * Holds one set of run statistics, sums several such sets and writes the result as JSON number
 * fields plus an optional counters object. Callers fill the public fields and counter groups,
 * merge in other instances with addInto, set collectiveDuration, and then call
 * finalizeAndWriteToJson. A null field means the metric was not reported: it is skipped when
 * writing and counts as absent, not zero, when summing, so a sum stays null only if every input
 * was null. Counters are grouped by name, and each group maps counter names to long values.
 */
package driven.management.cascading2.json.stats;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.management.schema.ProcessSchema;
import driven.management.schema.StepSchema;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DiagnosticStats {
    /**
     * Every metric starts null, so an instance with nothing reported writes none of these fields.
     */
    public Long bytesRead = null;
    public Long bytesWritten = null;
    public Long tuplesRead = null;
    public Long tuplesWritten = null;
    public Long tuplesTrapped = null;
    public Long tuplesSpilled = null;
    public Long taskRetryCount = null;
    public Long cpuTime = null;
    public Long maxMemoryUsage = null;

    public Long countMappers = null;
    public Long countReducers = null;

    public Long totalSliceRunTime = null;
    /**
     * Unlike the metrics, the duration starts at zero, which suppresses the parallelism field;
     * addInto never changes it, and only setCollectiveDuration does.
     */
    public Long collectiveDuration = 0L;

    /**
     * Maps a group name to that group's counters; addCounters merges groups into it and
     * putCounters replaces them.
     */
    private Map<String, Map<String, Long>> counters = new HashMap<String, Map<String, Long>>();

    public void finalizeAndWriteToJson(JsonGenerator jsonGenerator, boolean includeCounters) throws JsonProcessingException, IOException {
        if( tuplesRead != null )
            jsonGenerator.writeNumberField(ProcessSchema.Process.tuplesRead, tuplesRead);
        if( tuplesWritten != null )
            jsonGenerator.writeNumberField(ProcessSchema.Process.tuplesWritten, tuplesWritten);
        if(tuplesTrapped != null)
            jsonGenerator.writeNumberField(ProcessSchema.Process.tuplesTrapped, tuplesTrapped);
        if(tuplesSpilled != null)
            jsonGenerator.writeNumberField(ProcessSchema.Process.tuplesSpilled, tuplesSpilled);
        if( taskRetryCount != null )
            jsonGenerator.writeNumberField(ProcessSchema.Process.taskRetryCount, taskRetryCount);

        if(maxMemoryUsage != null)
            jsonGenerator.writeNumberField(StepSchema.Step.maxMemoryUsage, maxMemoryUsage);

        if( cpuTime != null )
            jsonGenerator.writeNumberField(ProcessSchema.Process.cpuTime, cpuTime);

        // The mapper count is written twice with the same value, under countMappers and
        // countSplits; the reducer count likewise fills both countReducers and countPartitions.
        if( countMappers != null ) {
            jsonGenerator.writeNumberField(ProcessSchema.Process.countMappers, countMappers);
            jsonGenerator.writeNumberField(ProcessSchema.Process.countSplits, countMappers);
        }

        if( countReducers != null ) {
            jsonGenerator.writeNumberField(ProcessSchema.Process.countReducers, countReducers);
            jsonGenerator.writeNumberField(ProcessSchema.Process.countPartitions, countReducers);
        }

        if(bytesRead != null)
            jsonGenerator.writeNumberField(ProcessSchema.Process.bytesRead, bytesRead);
        if(bytesWritten != null)
            jsonGenerator.writeNumberField(ProcessSchema.Process.bytesWritten, bytesWritten);
        if( totalSliceRunTime != null )
            jsonGenerator.writeNumberField(ProcessSchema.Process.totalSliceRunTime, totalSliceRunTime);

        //parallelism = sum taskDurations / job duration
        if( totalSliceRunTime != null && collectiveDuration > 0 )
            jsonGenerator.writeNumberField(ProcessSchema.Process.effectiveParallelism, ((double) totalSliceRunTime / collectiveDuration));

        // Passing false writes only the numeric fields and leaves the counters object out.
        if(includeCounters)
            writeCounters(jsonGenerator);
    }

    private void writeCounters(JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeObjectFieldStart(ProcessSchema.Process.counters);
        // Dots in group names become colons in the JSON key, so a group named a.b.c is written as
        // a:b:c.
        for( String group : counters.keySet() )
            jsonGenerator.writeObjectField(group.replace('.', ':'), counters.get(group));
        jsonGenerator.writeEndObject();
    }

    public void setCollectiveDuration( Long duration ) {
        this.collectiveDuration = duration;
    }

    /**
     * Each metric follows the same rule. If the other instance lacks the value, nothing changes;
     * if only the other has it, that value is taken as is; otherwise the two are added. For
     * example, a null bytesRead plus 500 gives 500, and a later 300 brings it to 800.
     * collectiveDuration is left untouched.
     */
    public void addInto(DiagnosticStats stats) {
        if( stats.bytesRead != null )
            bytesRead = (bytesRead == null) ? stats.bytesRead.longValue() : bytesRead.longValue() + stats.bytesRead.longValue();
        if( stats.bytesWritten != null )
            bytesWritten = (bytesWritten == null) ? stats.bytesWritten.longValue() : bytesWritten.longValue() + stats.bytesWritten.longValue();

        if( stats.tuplesRead != null )
            tuplesRead = (tuplesRead == null) ? stats.tuplesRead.longValue() : tuplesRead.longValue() + stats.tuplesRead.longValue();
        if( stats.tuplesWritten != null )
            tuplesWritten = (tuplesWritten == null) ? stats.tuplesWritten.longValue() : tuplesWritten.longValue() + stats.tuplesWritten.longValue();
        if( stats.tuplesTrapped != null )
            tuplesTrapped = (tuplesTrapped == null) ? stats.tuplesTrapped : tuplesTrapped.longValue() + stats.tuplesTrapped.longValue();
        if( stats.tuplesSpilled != null )
            tuplesSpilled = (tuplesSpilled == null) ? stats.tuplesSpilled : tuplesSpilled.longValue() + stats.tuplesSpilled.longValue();

        if( stats.taskRetryCount != null )
            taskRetryCount = (taskRetryCount == null) ? stats.taskRetryCount : taskRetryCount.longValue() + stats.taskRetryCount.longValue();
        if( stats.cpuTime != null )
            cpuTime = (cpuTime == null) ? stats.cpuTime : cpuTime.longValue() + stats.cpuTime.longValue();

        if( stats.countMappers != null )
            countMappers = (countMappers == null) ? stats.countMappers : countMappers.longValue() + stats.countMappers.longValue();
        if( stats.countReducers != null )
            countReducers = (countReducers == null) ? stats.countReducers : countReducers.longValue() + stats.countReducers.longValue();

        if( stats.totalSliceRunTime != null )
            totalSliceRunTime = (totalSliceRunTime == null) ? stats.totalSliceRunTime : totalSliceRunTime.longValue() + stats.totalSliceRunTime.longValue();

        addCounters(stats.counters);
    }

    /**
     * Adds each incoming counter into the group of the same name, creating that group the first
     * time it is seen. A counter seen for the first time takes the incoming value; otherwise the
     * two values are summed, so an incoming 4 on top of an existing 6 stores 10.
     */
    private void addCounters(Map<String, Map<String, Long>> addCounters) {
        if( addCounters.isEmpty() )
            return;

        for( Map.Entry<String, Map<String, Long>> counterGroup : addCounters.entrySet() ) {
            Map<String, Long> currentCounterGroup = counters.get(counterGroup.getKey());
                // An empty incoming group creates nothing here, and its inner loop then has no
                // entries that could touch the still-null group, so empty groups never appear in
                // the result.
                if (!counterGroup.getValue().isEmpty() && currentCounterGroup == null) {
                    currentCounterGroup = new HashMap<String, Long>();
                    counters.put(counterGroup.getKey(), currentCounterGroup);
                }

            for (Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet()) {
                Long counterValue = currentCounterGroup.get(addCounter.getKey());
                long value = counterValue == null ? addCounter.getValue() : counterValue.longValue() + addCounter.getValue().longValue();
                currentCounterGroup.put( addCounter.getKey(), value );
            }
        }
    }

    /**
     * Unlike addCounters, this overwrites: each non-empty incoming group replaces any existing
     * group of that name with a fresh map holding the incoming values, and the earlier counters of
     * that group are lost.
     */
    public void putCounters(Map<String, Map<String, Long>> sliceCounters) {
        if( sliceCounters.isEmpty() )
            return;

        for( Map.Entry<String, Map<String, Long>> counterGroup : sliceCounters.entrySet() ) {
            // An empty incoming group is skipped, so an existing group with the same name
            // survives; the inner loop, having no entries, never looks up a group that is missing.
            if(!counterGroup.getValue().isEmpty() )
                counters.put(counterGroup.getKey(), new HashMap<String, Long>());

            for (Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet()) {
                counters.get(counterGroup.getKey()).put(addCounter.getKey(), addCounter.getValue());
            }
        }
    }
}
