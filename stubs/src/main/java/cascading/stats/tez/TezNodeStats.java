/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a Tez vertex's stats; only its kinds are used.
 */
package cascading.stats.tez;

public class TezNodeStats {

  public enum Kind {
    SPLIT, PARTITIONED, UNKNOWN
  }
}
