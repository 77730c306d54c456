/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: who may see a property's value.
 */
package cascading.management.annotation;

public enum Visibility {
  PUBLIC, PROTECTED, PRIVATE
}
