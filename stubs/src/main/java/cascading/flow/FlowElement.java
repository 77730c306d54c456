/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a vertex of an element graph: a pipe, a tap or an extent.
 */
package cascading.flow;

public interface FlowElement {
}
