/*
 * Describes a slice scope: its kind, parent links, process and host, counters, trace and failure
 * details, task, job and attempt identifiers, progress, state and memory use, along with the
 * ScopeStatsMeta statistics.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class SliceMeta extends ScopeStatsMeta {
    public String kind;
    public List parents;
    public List parentsType;
    public List parentsId;
    public String parentProcessID;
    public String processID;
    public String processHostname;
    public Object counters;
    @NullAllowed
    public Object counterAliases;
    @NullAllowed
    public Object derivedMetrics;

    public List trace;
    @NullAllowed
    public List diagnostics;
    @NullAllowed
    public String failedBranchName;
    @NullAllowed
    public String failedPipeLocation;
    @NullAllowed
    public String failedCause;
    @NullAllowed
    public String failedMethodLocation;

    public String taskID;
    public String jobID;
    /**
     * progress is kept as a String here, whereas NodeMeta and StepMeta hold mapProgress and
     * reduceProgress as Numbers.
     */
    public String progress;
    public String state;
    public String attemptID;
    public String taskStatus;
    public String trackerURL;
    public Number maxMemoryUsage;
    public List attempts;


    public SliceMeta() {
        super(null);
    }

    public SliceMeta(Map objMap) {
        super(objMap);
    }
}
