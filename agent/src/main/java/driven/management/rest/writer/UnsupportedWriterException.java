/*
 * Exception type for writers; each of its four constructors passes its message and cause to
 * WriterException.
 */
package driven.management.rest.writer;

public class UnsupportedWriterException extends WriterException
  {
  public UnsupportedWriterException()
    {
    }

  public UnsupportedWriterException( String message )
    {
    super( message );
    }

  public UnsupportedWriterException( String message, Throwable cause )
    {
    super( message, cause );
    }

  public UnsupportedWriterException( Throwable cause )
    {
    super( cause );
    }
  }
