/*
 * Describes a flow step by its parent links, process id, counters, sources, sinks and traps,
 * status URL, map and reduce progress, and memory and task-count figures, over the ScopeStatsMeta
 * statistics. Its fields match NodeMeta's, except that it does not redeclare lastUpdateTime.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

/**
 * captures well known info from descriptions of Flow Steps
 */
public class StepMeta extends ScopeStatsMeta {

    public List parents;
    public List parentsType;
    public List parentsId;
    @NullAllowed
    public String processID;
    public Object counters;
    @NullAllowed
    public Object counterAliases;
    @NullAllowed
    public Object derivedMetrics;
    public List sources;
    public List sinks;
    public List traps;
    @NullAllowed
    public String statusURL;
    @NullAllowed
    public Number mapProgress;
    @NullAllowed
    public Number reduceProgress;
    @NullAllowed
    public Number stepTuplesRead;
    @NullAllowed
    public Number stepTuplesWritten;

    @NullAllowed
    public Number maxMemoryUsage;
    @NullAllowed
    public Number maxExecTaskCount;
    @NullAllowed
    public Number execTaskCountAverage;

    public StepMeta() {
        super(null);
    }

    public StepMeta(Map objMap) {
        super(objMap);
    }
}
