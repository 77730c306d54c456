package driven.model;

import cascading.scheme.Scheme;
import cascading.tap.Tap;

/**
 * A resource a model flow reads or writes, shown as a tap: its identifier, type (such as a table
 * kind), the resource it names and where it was declared. It is never opened.
 */
public class ModelResource extends Tap {

    private final String identifier;
    private final String type;
    private final String resource;
    private final String trace;

    public ModelResource(ModelScheme scheme, String identifier) {
        // Type and resource stay null, and the trace falls back to the tap's own.
        this(scheme, identifier, null, null);
    }

    public ModelResource(Scheme scheme, String identifier, String type, String resource) {
        super(scheme);
        this.identifier = identifier;
        this.type = type;
        this.resource = resource;
        this.trace = null;
    }

    public ModelResource(String identifier, String type, String resource, String trace) {
        // Each resource gets its own empty ModelScheme.
        super(new ModelScheme());
        this.identifier = identifier;
        this.type = type;
        this.resource = resource;
        this.trace = trace;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public String getType() {
        return type;
    }

    public String getResource() {
        return resource;
    }

    @Override
    public String getTrace() {
        // A null trace defers to the base tap's trace.
        return trace != null ? trace : super.getTrace();
    }
}
