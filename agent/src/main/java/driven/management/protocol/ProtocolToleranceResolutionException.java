/*
 * Checked exception that getPluginAction throws, with the IllegalArgumentException as its cause,
 * when the stored action name is not a ProtocolPluginAction constant.
 */
package driven.management.protocol;

public class ProtocolToleranceResolutionException extends Exception
  {
  public ProtocolToleranceResolutionException()
    {
    }

  public ProtocolToleranceResolutionException( String message )
    {
    super( message );
    }

  public ProtocolToleranceResolutionException( String message, Throwable cause )
    {
    super( message, cause );
    }
  }
