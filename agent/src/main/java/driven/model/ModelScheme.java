package driven.model;

import cascading.scheme.Scheme;
import cascading.tuple.Fields;

/**
 * The scheme of a model resource: only the fields it reads and writes.
 */
public class ModelScheme extends Scheme {

    public ModelScheme() {
        // Declares no fields of its own, so the base scheme's defaults apply.
        super();
    }

    public ModelScheme(Fields sourceFields, Fields sinkFields) {
        super(sourceFields, sinkFields);
    }
}
