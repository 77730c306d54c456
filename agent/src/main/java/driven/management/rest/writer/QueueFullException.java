package driven.management.rest.writer;

/**
 * A buffer that can take no more items.
 */
public class QueueFullException extends WriterException
  {
  /**
   * Extends WriterException, so a handler for that type also catches a full buffer.
   */
  public QueueFullException( String message )
    {
    super( message );
    }
  }
