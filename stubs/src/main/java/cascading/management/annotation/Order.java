/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the orders properties may be reported in.
 */
package cascading.management.annotation;

public enum Order {
  DECLARED, ALPHABETICAL, GIVEN
}
