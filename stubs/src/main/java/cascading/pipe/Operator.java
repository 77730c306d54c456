/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a pipe that applies an operation to selected fields.
 */
package cascading.pipe;

import cascading.operation.Operation;
import cascading.tuple.Fields;

public class Operator extends Pipe {

  private final Operation operation;
  private final Fields argumentSelector;
  private final Fields outputSelector;

  protected Operator(Pipe previous, Fields argumentSelector, Operation operation, Fields outputSelector) {
    super(previous.getName(), previous);
    this.operation = operation;
    this.argumentSelector = argumentSelector;
    this.outputSelector = outputSelector;
  }

  public Operation getOperation() {
    return operation;
  }

  public Fields getArgumentSelector() {
    return argumentSelector;
  }

  public Fields getOutputSelector() {
    return outputSelector;
  }
}
