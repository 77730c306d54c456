/*
 * Holds the agent's shared logger, which is created with defaults when the class loads. initLogger
 * replaces it using the options' disable and debug settings, and a logging failure turns the agent
 * off by clearing Agent.enabled.
 */
package driven.agent.util;

import driven.agent.Agent;
import driven.agent.options.Options;
import driven.common.util.logging.DrivenLogger;

public class AgentLogger
  {
  public static DrivenLogger LOG = DrivenLogger.initLogger( "driven-agent" );

  public static void initLogger( Options options )
    {
    LOG = DrivenLogger.initLogger( "driven-agent", options.isAgentDisableLogging(), options.isAgentDebugLogging(), false, new DrivenLogger.FailureHandler()
      {
      @Override
      public void onFailure()
        {
        Agent.enabled = false;
        }
      } );
    }
  }
