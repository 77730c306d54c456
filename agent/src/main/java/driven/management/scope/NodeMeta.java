/*
 * Describes a node of a flow step: its parent links, process id, counters, sources, sinks and
 * traps, its progress, tuple and memory figures, and its task counts, added to the statistics in
 * ScopeStatsMeta.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class NodeMeta extends ScopeStatsMeta {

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
    /**
     * Redeclares lastUpdateTime, which hides the ScopeStatsMeta field of the same name; code
     * holding a ScopeStatsMeta reference sees the other field.
     */
    @NullAllowed
    public Number lastUpdateTime;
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

    public NodeMeta() {
        super(null);
    }

    public NodeMeta(Map objMap) {
        super(objMap);
    }
}
