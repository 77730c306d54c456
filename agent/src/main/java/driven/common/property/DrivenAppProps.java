/*
 * Declares six user-configurable string keys, all under the driven.app prefix, that callers look
 * up by these constant names.
 */
package driven.common.property;

import driven.common.property.annotation.UserConfigurableProp;

public class DrivenAppProps
  {
  @UserConfigurableProp
  public static final String APP_ID = "driven.app.id";

  @UserConfigurableProp
  public static final String APP_NAME = "driven.app.name";

  @UserConfigurableProp
  public static final String APP_VERSION = "driven.app.version";

  @UserConfigurableProp
  public static final String APP_TAGS = "driven.app.tags";

  @UserConfigurableProp
  public static final String APP_FRAMEWORKS = "driven.app.frameworks";

  /**
   * The key segment is appjar, so this name differs from the agent's driven.agent.jar.path.
   */
  @UserConfigurableProp
  public static final String APP_JAR_PATH = "driven.app.appjar.path";
  }
