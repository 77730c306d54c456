/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the base of operations: their declared fields and where they were made.
 */
package cascading.operation;

import cascading.tuple.Fields;
import cascading.util.TraceUtil;

public abstract class BaseOperation implements Operation {

  private final Fields fieldDeclaration;
  private final String trace = TraceUtil.captureDebugTrace(this);

  protected BaseOperation(Fields fieldDeclaration) {
    this.fieldDeclaration = fieldDeclaration;
  }

  @Override
  public Fields getFieldDeclaration() {
    return fieldDeclaration;
  }

  public String getTrace() {
    return trace;
  }
}
