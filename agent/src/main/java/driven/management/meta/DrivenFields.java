package driven.management.meta;

/**
 * DrivenFields class defines field names used by driven.
 */
public class DrivenFields
  {
  /** The Driven data property */
  public static final String DRIVEN_DATA_PROPERTY = "drivenData";
  /**
   * Property name for triggered message rules.
   */
  public static final String TRIGGERED_MSG_RULES_PROPERTY = "triggeredMsgRules";
  }
