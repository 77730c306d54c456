package driven.management.json;

import driven.DrivenException;

/**
 * A document that could not be turned into JSON.
 */
public class SerializationException extends DrivenException
  {
  /**
   * Thrown by JsonSerialization when an object cannot be written as a string.
   */
  public SerializationException( String message, Throwable cause )
    {
    super( message, cause );
    }
  }
