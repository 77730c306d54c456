/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the failure of a running flow.
 */
package cascading.flow;

import cascading.CascadingException;

public class FlowException extends CascadingException {

  public FlowException(String message, Throwable cause) {
    super(message, cause);
  }
}
