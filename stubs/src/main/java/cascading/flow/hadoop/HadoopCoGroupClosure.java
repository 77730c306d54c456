/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the grouping closure of a Hadoop reducer; only its spill counters are used.
 */
package cascading.flow.hadoop;

public class HadoopCoGroupClosure {

  public enum Spill {
    Num_Spills_Written, Num_Spills_Read, Num_Tuples_Spilled
  }
}
