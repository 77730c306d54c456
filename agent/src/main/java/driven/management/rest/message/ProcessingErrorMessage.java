/*
 * Concrete error message for processing failures that adds no fields and passes every argument to
 * the base.
 */
package driven.management.rest.message;

public class ProcessingErrorMessage extends ErrorMessage
  {
  public ProcessingErrorMessage( String pluginVersion, String appId, String messageText, Throwable throwable )
    {
    super( pluginVersion, appId, messageText, throwable );
    }
  }
