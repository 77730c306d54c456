/*
 * Wraps a raw tap map and reads its name, kind, id, properties and scheme field names through
 * schema keys; fromMapList indexes many such maps by id.
 */
package driven.management.graph;

import driven.management.schema.ProcessSchema;
import driven.management.schema.TapSchema;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TapMeta {
    final Map<String, Object> tapMap;

    public TapMeta(Map<String, Object> tapMap) {
        this.tapMap = tapMap;
    }

    public String getName() {
        return (String) tapMap.get(TapSchema.Tap.name);
    }

    public boolean isSource() {
        // A map without a kind entry makes this throw NullPointerException rather than return
        // false.
        return tapMap.get(TapSchema.Tap.kind).equals("SOURCE");
    }

    public boolean isSink() {
        return tapMap.get(TapSchema.Tap.kind).equals("SINK");
    }

    public String getId() {
        return (String) tapMap.get(ProcessSchema.Process.id);
    }

    public List getProperties() {
        return (List) tapMap.get(TapSchema.Tap.properties);
    }

    public static Map<String, TapMeta> fromMapList(List<Map<String, Object>> tapMaps) {
        Map<String, TapMeta> tapMetas = new HashMap<>();

        for (Map<String, Object> map : tapMaps) {
            TapMeta meta = new TapMeta(map);
            // Maps that share an id collapse into one entry, with the later map replacing the
            // earlier one.
            tapMetas.put(meta.getId(), meta);
        }

        return tapMetas;
    }

    /**
     * Returns the names list under the given type key of the tap's scheme, or of its first child's
     * scheme when the tap has none; returns null when there is no scheme, no children, or no entry
     * for the type.
     */
    public List<Object> getFieldsRefsList(String type) {
        Map schemeMap = (Map) tapMap.get(TapSchema.Tap.scheme);

        if (schemeMap == null) {
            // no scheme on the tap itself, fall back to its child taps
            Collection children = (Collection) tapMap.get(TapSchema.Tap.children);
            if (children == null || children.isEmpty()) {
                return null;
            }

            // use the scheme of the first child
            Map childMap = (Map) children.iterator().next();
            schemeMap = (Map) childMap.get(TapSchema.Tap.scheme);

            if (schemeMap == null) {
                return null;
            }
        }

        Map fieldsMap = (Map) schemeMap.get(type);
        return fieldsMap == null ? null : (List) fieldsMap.get("names");
    }
}
