/*
 * Describes a cascade scope by its parent and child links and its child count, and adds no
 * statistics beyond ScopeMeta's fields.
 */
package driven.management.scope;

import java.util.List;
import java.util.Map;

public class CascadeMeta extends ScopeMeta {
    public List parents;
    public List children;
    public List parentsType;
    public List parentsId;
    public Number childCount;


    public CascadeMeta() {super(null);}

    public CascadeMeta(Map objMap) {
        super(objMap);
    }
}
