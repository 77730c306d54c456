/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the counters every step keeps.
 */
package cascading.flow;

public enum StepCounters {
  Tuples_Read, Tuples_Written, Tuples_Trapped
}
