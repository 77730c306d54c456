/*
 * Declares four string keys under the driven.agent prefix: one tagged user-configurable and three
 * tagged read-only.
 */
package driven.common.property;

import driven.common.property.annotation.ReadOnlyProp;
import driven.common.property.annotation.UserConfigurableProp;

public class DrivenAgentProps
  {
  @UserConfigurableProp
  public static final String AGENT_OPTIONS_FILE = "driven.agent.options.file";

  /**
   * The three read-only keys share the driven.agent prefix with the options-file key but carry a
   * different annotation.
   */
  @ReadOnlyProp
  public static final String AGENT_NAME = "driven.agent.name";

  @ReadOnlyProp
  public static final String AGENT_VERSION = "driven.agent.version";

  @ReadOnlyProp
  public static final String AGENT_JAR_PATH = "driven.agent.jar.path";
  }
