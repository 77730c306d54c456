/*
 * Abstract base for error reports that a REST call can carry. The constructor stamps each message
 * with the current time in millis, a readable date for that instant, a random UUID and the class
 * name of the throwable, and subclasses add their own fields. Every field is final, so a message
 * cannot change once it is built.
 */
package driven.management.rest.message;

import java.util.Date;
import java.util.UUID;

/**
 * Messaging to support a rest message that reports an error that occurred in the application.
 */
public abstract class ErrorMessage
  {
  public static final String PLUGIN_ERROR_REPORT_DOCUMENT_TYPE = "DrivenPluginErrorMessage";
  public static final String NO_THROWABLE_PROVIDED = "NoThrowableProvided";

  protected final String pluginVersion;
  protected final Long messageTimestamp;
  protected final String messageSimpleDate;
  protected final String messageId;
  protected final String messageText;
  protected final String appId;
  /**
   * Holds the simple name of the concrete subclass, such as PutItemErrorMessage, because getClass
   * runs on the actual object being built.
   */
  protected final String errorType = this.getClass().getSimpleName();
  protected final Throwable throwable;
  protected final String throwableClass;

  public ErrorMessage( String pluginVersion, String appId, String messageText, Throwable throwable )
    {
    this.pluginVersion = pluginVersion;
    this.appId = appId;
    this.messageText = messageText;
    this.messageTimestamp = System.currentTimeMillis();
    // Derived from the same timestamp, so the millis value and the readable date always describe
    // one instant; the text follows Date.toString in the default time zone of the JVM.
    this.messageSimpleDate = new Date( messageTimestamp ).toString();
    this.messageId = UUID.randomUUID().toString();
    this.throwable = throwable;

    // With a null throwable the class field holds the NO_THROWABLE_PROVIDED marker instead of
    // null.
    if( throwable != null && throwable.getClass() != null )
      this.throwableClass = throwable.getClass().getName();
    else
      this.throwableClass = NO_THROWABLE_PROVIDED;

    }

  public Long getMessageTimestamp()
    {
    return messageTimestamp;
    }

  public String getMessageSimpleDate()
    {
    return messageSimpleDate;
    }

  public String getMessageId()
    {
    return messageId;
    }

  public String getErrorType()
    {
    return errorType;
    }

  public String getPluginVersion()
    {
    return pluginVersion;
    }

  public String getAppId()
    {
    return appId;
    }
  }
