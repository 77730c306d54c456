/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a document service's failure.
 */
package cascading.management;

import cascading.CascadingException;

public class DocumentServiceException extends CascadingException {

  public DocumentServiceException(String message) {
    super(message);
  }
}
