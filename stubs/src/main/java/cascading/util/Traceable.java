/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: what can tell where in the user's code it was made.
 */
package cascading.util;

public interface Traceable {

  String getTrace();
}
