/*
 * Base description of any scope, with identity, owner, status and timestamp fields, backed by the
 * raw attribute map it was built from. Each getter looks the name up in objMap and passes the
 * value through validate, which subclasses override by attribute name. It then casts the result to
 * the requested type, so a value of another type throws ClassCastException.
 */
package driven.management.scope;

import driven.management.meta.MetaBase;
import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class ScopeMeta extends MetaBase {
    /**
     * The subclasses' no-arg constructors store null here, and calling any getter on such an
     * instance throws NullPointerException at objMap.get.
     */
    public final Map objMap;
    @NullAllowed
    public String name;
    public String id;
    public String type;
    @NullAllowed
    public String owner;
    public Number duration;
    public String status;
    @NullAllowed
    public String tags;
    @NullAllowed
    public String domainTags;
    @NullAllowed
    public Boolean finished;
    @NullAllowed
    public Number pendingTime;
    @NullAllowed
    public Number startTime;
    @NullAllowed
    public Number submitTime;
    @NullAllowed
    public Number runTime;
    @NullAllowed
    public Number finishedTime;
    @NullAllowed
    public Number statusTime;
    @NullAllowed
    public Object throwable;

    public ScopeMeta(Map objMap) {
        this.objMap = objMap;
    }

    public String getStringAttribute(String attribName) {
        Object o = objMap.get(attribName);
        return (String) validate(attribName, o);
    }

    public List<String> getStringListAttribute(String attribName) {
        Object o = objMap.get(attribName);
        return (List) validate(attribName, o);
    }

    /**
     * A missing or null value returns defaultIfNull without calling validate. Otherwise the value
     * must be a Number, and longValue truncates it, so 3.9 gives 3.
     */
    public long getLongAttribute(String attribName, long defaultIfNull) {
        Object o = objMap.get(attribName);
        if (o == null) return defaultIfNull;
        return ((Number) validate(attribName, o)).longValue();
    }
}
