/*
 * Gives buffered-writer failures their own type; each constructor passes its message and cause
 * straight up to DrivenException.
 */
package driven.management.rest.writer;

import driven.DrivenException;

/**
 * A failure of a buffered writer.
 */
public class WriterException extends DrivenException
  {
  public WriterException()
    {
    }

  public WriterException( String message )
    {
    super( message );
    }

  public WriterException( String message, Throwable cause )
    {
    super( message, cause );
    }

  public WriterException( Throwable cause )
    {
    super( cause );
    }
  }
