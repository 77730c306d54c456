/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a named element of a pipe assembly, joined to the pipes before it.
 */
package cascading.pipe;

import cascading.flow.FlowElement;
import cascading.util.TraceUtil;
import cascading.util.Traceable;

public class Pipe implements FlowElement, Traceable {

  protected String name;
  protected Pipe[] previous = new Pipe[0];
  /** the sub-assembly this pipe is a tail of */
  protected Pipe parent;
  private final String trace = TraceUtil.captureDebugTrace(this);

  protected Pipe() {
  }

  public Pipe(String name) {
    this.name = name;
  }

  public Pipe(String name, Pipe previous) {
    this(name);
    this.previous = new Pipe[]{previous};
  }

  public Pipe(String name, Pipe[] previous) {
    this(name);
    this.previous = previous;
  }

  public String getName() {
    return name;
  }

  public Pipe[] getPrevious() {
    return previous;
  }

  @Override
  public String getTrace() {
    return trace;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + getName() + ")";
  }
}
