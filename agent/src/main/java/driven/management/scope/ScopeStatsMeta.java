/*
 * Extends ScopeMeta with per-scope statistics: timing values, byte, tuple and record volumes,
 * spill and trap counts, CPU time, task retries, and counts of flows, steps, nodes, slices,
 * mappers, reducers, splits and partitions. Every field here is marked @NullAllowed, so any of
 * them may be absent for a given scope.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.Map;

/**
 * suppliment to {@link ScopeMeta} containing useful workflow stats and derived timing info.
 */
public class ScopeStatsMeta extends ScopeMeta {
    @NullAllowed
    public Number lastUpdateTime;
    /**
     * The ten fields from here to runTimeFinishedTime cover each pair of the five ScopeMeta
     * timestamps: pendingTime, startTime, submitTime, runTime and finishedTime. In each name the
     * earlier of the two, in that order, comes first.
     */
    @NullAllowed
    public Number pendingTimeStartTime;
    @NullAllowed
    public Number pendingTimeSubmitTime;
    @NullAllowed
    public Number pendingTimeRunTime;
    @NullAllowed
    public Number pendingTimeFinishedTime;
    @NullAllowed
    public Number startTimeSubmitTime;
    @NullAllowed
    public Number startTimeRunTime;
    @NullAllowed
    public Number startTimeFinishedTime;
    @NullAllowed
    public Number submitTimeRunTime;
    @NullAllowed
    public Number submitTimeFinishedTime;
    @NullAllowed
    public Number runTimeFinishedTime;
    @NullAllowed
    public Number bytesRead;
    @NullAllowed
    public Number bytesWritten;
    @NullAllowed
    public Number tuplesRead;
    @NullAllowed
    public Number tuplesWritten;
    @NullAllowed
    public Number tuplesTrapped;
    @NullAllowed
    public Number tuplesSpilled;
    @NullAllowed
    public Number tuplesSpilledCoGroup;
    @NullAllowed
    public Number tuplesSpilledHashJoin;
    @NullAllowed
    public Number recordsRead;
    @NullAllowed
    public Number recordsWritten;
    @NullAllowed
    public Number cpuTime;
    @NullAllowed
    public Number countFlows;
    @NullAllowed
    public Number countSteps;
    @NullAllowed
    public Number countNodes;
    @NullAllowed
    public Number countSlices;
    @NullAllowed
    public Number countMappers;
    @NullAllowed
    public Number countReducers;
    @NullAllowed
    public Number taskRetryCount;
    @NullAllowed
    public Number countSplits;
    @NullAllowed
    public Number countPartitions;
    @NullAllowed
    public Number totalSliceRunTime;
    /**
     * This is the only Object-typed field in this class, so its value is not limited to a number.
     */
    @NullAllowed
    public Object effectiveParallelism;
    @NullAllowed
    public Number lastCounterFetchTime;

    /**
     * This class has no no-arg constructor; subclasses pass null when they have no map.
     */
    public ScopeStatsMeta(Map objMap) {
        super(objMap);
    }
}
