/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the framework's unchecked exception.
 */
package cascading;

public class CascadingException extends RuntimeException {

  public CascadingException(String message) {
    super(message);
  }

  public CascadingException(String message, Throwable cause) {
    super(message, cause);
  }

  public CascadingException(Throwable cause) {
    super(cause);
  }
}
