/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the running process a flow's operations see.
 */
package cascading.flow;

public abstract class FlowProcess<Config> {

  public static final FlowProcess NULL = new FlowProcess() {
  };
}
