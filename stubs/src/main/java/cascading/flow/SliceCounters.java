/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the counters every slice keeps.
 */
package cascading.flow;

public enum SliceCounters {
  /**
   * Cascading's enum also has duration counters; only these four are here.
   */
  Tuples_Read, Tuples_Written, Process_Begin_Time, Process_End_Time
}
