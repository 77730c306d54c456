/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: writes a tap's tuples; no data is processed here.
 */
package cascading.tuple;

public abstract class TupleEntryCollector {
}
