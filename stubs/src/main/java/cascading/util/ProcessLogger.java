/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the logger of a running process.
 */
package cascading.util;

public interface ProcessLogger {
}
