/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the planner's maker of nodes.
 */
package cascading.flow.planner.process;

public interface FlowNodeFactory {
}
