package driven.agent;

/**
 * A failure inside the agent.
 */
public class AgentException extends RuntimeException
  {
  /**
   * The message becomes the cause's toString(), or null when the cause is null.
   */
  public AgentException( Throwable cause )
    {
    super( cause );
    }
  }
