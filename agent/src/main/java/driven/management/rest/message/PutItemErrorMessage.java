/*
 * Error report tied to one PutItem, adding its key, document type and object name to the base
 * fields. The constructor is private, so instances come only from build, which puts a marker in
 * place of a missing class name. The message text is always empty for this type.
 */
package driven.management.rest.message;

/**
 * Messaging to support sending a rest message that reports an error that occurred on a PutItem
 * object.
 */
public class PutItemErrorMessage extends ErrorMessage
  {
  public static final String NO_OBJECT_PROVIDED_MESSAGE = "NoObjectProvided";

  protected final String key;
  protected final String cascadingDocumentType;
  protected final String objectName;

  private PutItemErrorMessage( String pluginVersion, String key, String cascadingDocumentType,
                               String objectName, String appId, Throwable throwable )
    {
    // The empty text means the detail of this report is in the key, the document type and the
    // throwable.
    super( pluginVersion, appId, "", throwable );
    this.key = key;
    this.cascadingDocumentType = cascadingDocumentType;
    this.objectName = objectName;
    }

  public String getKey()
    {
    return key;
    }

  public String getCascadingDocumentType()
    {
    return cascadingDocumentType;
    }

  public String getObjectName()
    {
    return objectName;
    }

  public Throwable getThrowable()
    {
    return throwable;
    }

  public String getThrowableClass()
    {
    return throwableClass;
    }

  public static PutItemErrorMessage build( String pluginVersion, String key,
                                           String cascadingDocumentType, String className,
                                           String appId, Throwable throwable )
    {
    // A null className becomes NO_OBJECT_PROVIDED_MESSAGE, so objectName is never null; key and
    // the other arguments pass through unchecked.
    String objectString = className != null ? className : NO_OBJECT_PROVIDED_MESSAGE;

    return new PutItemErrorMessage(
      pluginVersion, key, cascadingDocumentType, objectString, appId, throwable );
    }
  }
