/*
 * Describes a flow scope: its version, parent and child links, source, sink and trap lists, graph,
 * platform, planner and descriptor details, and counter data, plus the statistics from
 * ScopeStatsMeta.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class FlowMeta extends ScopeStatsMeta {

    public String version;
    public List parents;
    public List children;
    public List parentsType;
    public List parentsId;
    public List childrenId;
    public List sources;
    public List sinks;
    public List traps;
    public Object graph;

    @NullAllowed
    public String canonicalHash;
    public String vendor;
    @NullAllowed
    public Object platformInfo;
    @NullAllowed
    public String platformRunMode;
    @NullAllowed
    public String platformMode;
    @NullAllowed
    public Object flowDescriptor;
    @NullAllowed
    public Object flowStepDescriptor;
    @NullAllowed
    public Object flowNodeDescriptor;
    @NullAllowed
    public Object plannerInfo;
    @NullAllowed
    public Object counters;
    @NullAllowed
    public Object counterAliases;
    @NullAllowed
    public Object derivedMetrics;
    @NullAllowed
    public Object countersCounts;


    /**
     * The no-arg form leaves objMap null, so only the public fields can be used on such an
     * instance; the inherited attribute getters need a map.
     */
    public FlowMeta() {
        super(null);
    }

    public FlowMeta(Map objMap) {
        super(objMap);
    }

    /**
     * Only the counters prefix is exempt here, unlike AppMeta's override: countersCounts passes
     * straight through, while counterAliases, derivedMetrics and domainTags still reach the
     * inherited check.
     */
    @Override
    public Object validate(String attribName, Object val) {
        // counter attributes are passed through without validation
        if (attribName.startsWith("counters") ) return val;
        return super.validate(attribName, val);
    }
}
