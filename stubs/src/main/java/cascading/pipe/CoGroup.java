/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: joins pipes on their key fields.
 */
package cascading.pipe;

import cascading.tuple.Fields;

public class CoGroup extends Splice {

  public CoGroup(String name, Pipe[] pipes, Fields groupFields) {
    super(name, pipes, groupFields);
  }
}
