/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: applies an operation to each group: an aggregator declares fields, a group assertion none.
 */
package cascading.pipe;

import cascading.operation.Operation;
import cascading.tuple.Fields;

public class Every extends Operator {

  public Every(Pipe previous, Fields argumentSelector, Operation operation, Fields outputSelector) {
    super(previous, argumentSelector, operation, outputSelector);
  }

  public boolean isAggregator() {
    return getOperation().getFieldDeclaration() != null;
  }

  /**
   * Always false in this stub; Cascading checks whether the operation is a Buffer.
   */
  public boolean isBuffer() {
    return false;
  }

  public boolean isGroupAssertion() {
    return !isAggregator();
  }
}
