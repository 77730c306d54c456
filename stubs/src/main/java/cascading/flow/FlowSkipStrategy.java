/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: decides whether a flow may be skipped.
 */
package cascading.flow;

public interface FlowSkipStrategy {
}
