/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: joins pipes in memory on their key fields.
 */
package cascading.pipe;

import cascading.tuple.Fields;

public class HashJoin extends Splice {

  public HashJoin(String name, Pipe[] pipes, Fields groupFields) {
    super(name, pipes, groupFields);
  }
}
