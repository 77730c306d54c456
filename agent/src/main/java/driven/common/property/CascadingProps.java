/*
 * Holds three string property keys in the cascading namespace. Each key carries an annotation that
 * marks it as user-configurable or system-configurable, and callers use these values as lookup
 * keys.
 */
package driven.common.property;

import driven.common.property.annotation.SystemConfigurableProp;
import driven.common.property.annotation.UserConfigurableProp;

public class CascadingProps
  {
  /** Document service disabled */
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISABLED_PROPERTY = "cascading.management.document.service.disabled";

  /** Disable loading Cascading services via the JAR services mechanism. */
  @SystemConfigurableProp
  public static final String CASCADING_SERVICES_JAR_DISABLE = "cascading.management.service.jar.disable";

  /**
   * This key is the only one here without a doc comment, and it sits under cascading.jvm while the
   * other two sit under cascading.management.
   */
  @SystemConfigurableProp
  public static final String SHUTDOWN_FORCE_NON_DAEMON = "cascading.jvm.shutdown.non-daemon";
  }
