/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the format of a tap's data and the fields it reads and writes.
 */
package cascading.scheme;

import cascading.tuple.Fields;

public abstract class Scheme<Config, Input, Output, SourceContext, SinkContext> {

  private final Fields sourceFields;
  private final Fields sinkFields;

  protected Scheme() {
    this(Fields.ALL, Fields.ALL);
  }

  protected Scheme(Fields sourceFields, Fields sinkFields) {
    this.sourceFields = sourceFields;
    this.sinkFields = sinkFields;
  }

  public Fields getSourceFields() {
    return sourceFields;
  }

  public Fields getSinkFields() {
    return sinkFields;
  }
}
