/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the function, filter or aggregator a pipe applies.
 */
package cascading.operation;

import cascading.tuple.Fields;

public interface Operation {

  Fields getFieldDeclaration();
}
