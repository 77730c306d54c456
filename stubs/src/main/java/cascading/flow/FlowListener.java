/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the callbacks a flow fires as it runs.
 */
package cascading.flow;

public interface FlowListener {

  void onStarting(Flow flow);

  void onStopping(Flow flow);

  void onCompleted(Flow flow);

  boolean onThrowable(Flow flow, Throwable throwable);
}
