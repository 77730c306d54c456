/*
 * Declares the protocol property keys. Most are built by appending a suffix to PARAMETER_PREFIX.
 * It also declares two sentinel version strings and an array that lists six of the prefixed keys
 * together.
 */
package driven.common.property;

import driven.common.property.annotation.ReadOnlyProp;
import driven.common.property.annotation.UserConfigurableProp;

public class DrivenProtocolProps
  {
  /**
   * Cascading Document plugin protocol version
   */
  @ReadOnlyProp
  public static final String PROTOCOL_VERSION_PROPERTY = "driven.management.document.service.messaging.protocol.version";

  /**
   * Cascading Document plugin version
   */
  @ReadOnlyProp
  public static final String PLUGIN_VERSION_PROPERTY = "driven.management.document.service.plugin.version";

  /**
   * The two sentinel values use double underscores, so neither matches a dotted property key or a
   * numeric version string.
   */
  public static final String DRIVEN_VERSION_UNDEFINED = "__UNDEFINED__";
  public static final String DRIVEN_VERSION_MISSING = "__MISSING__";

  @UserConfigurableProp
  public static final String PARAMETER_PREFIX = "driven.protocol";

  /**
   * Joining two constants gives a compile-time constant, so SUPPRESS_SLICE_DATA is exactly
   * "driven.protocol.slice.suppress" and can appear in switch cases or annotation values.
   */
  @UserConfigurableProp
  public static final String SUPPRESS_SLICE_DATA = PARAMETER_PREFIX + ".slice.suppress";

  @UserConfigurableProp
  public static final String SLICE_STATE_CHANGE_ONLY = PARAMETER_PREFIX + ".slice.state_change_only";

  @UserConfigurableProp
  public static final String SUPPRESS_COMMAND = PARAMETER_PREFIX + ".command.suppress";

  @UserConfigurableProp
  public static final String DEFAULT_TAGS = PARAMETER_PREFIX + ".tags";

  @UserConfigurableProp
  public static final String MIXED_CASE_TAGS = PARAMETER_PREFIX + ".tags.mixed_case.allow";

  @UserConfigurableProp
  public static final String APP_HEARTBEAT_FREQ = PARAMETER_PREFIX + ".app.heartbeat.frequency";

  @UserConfigurableProp
  public static final String TOLERANCE_PLUGIN_ACTION = PARAMETER_PREFIX + ".tolerance.plugin.action";

  /**
   * TOLERANCE_PLUGIN_ACTION and the bare PARAMETER_PREFIX are left out of this array, although
   * both carry the user-configurable annotation.
   */
  public static final String[] CONFIGURABLE_PROPERTIES = new String[] {
    SUPPRESS_SLICE_DATA, SLICE_STATE_CHANGE_ONLY, SUPPRESS_COMMAND, DEFAULT_TAGS, MIXED_CASE_TAGS, APP_HEARTBEAT_FREQ
  };
  }
