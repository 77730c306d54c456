/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: applies an operation to each tuple: a function declares fields, a filter none.
 */
package cascading.pipe;

import cascading.operation.Operation;
import cascading.tuple.Fields;

public class Each extends Operator {

  public Each(Pipe previous, Fields argumentSelector, Operation operation, Fields outputSelector) {
    super(previous, argumentSelector, operation, outputSelector);
  }

  public boolean isFunction() {
    return getOperation().getFieldDeclaration() != null;
  }

  public boolean isFilter() {
    return !isFunction();
  }

  /**
   * Always false in this stub; Cascading checks whether the operation is a ValueAssertion.
   */
  public boolean isValueAssertion() {
    return false;
  }
}
