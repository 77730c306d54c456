package driven.management.meta;

import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;

/**
 * Enum ScopeTarget identifies the target field in a map query, when selecting any type of process and especially scopes
 */
public enum ScopeTarget
  {
    /** To id field. */
    ID( ProcessSchema.Process.id ),
    /** To type field. */
    TYPE( ProcessSchema.Process.type ),
    /** To name field. */
    NAME( ProcessSchema.Process.name ),
    /** To owner field. */
    OWNER( AppSchema.App.owner ),
    /** To tags field. */
    TAGS( AppSchema.App.tags ),
    /** To status field. */
    STATUS( ProcessSchema.Process.status ),
    /** To duration field. */
    DURATION( ProcessSchema.Process.duration ),
    /** To failedCause field. */
    CAUSE( AppSchema.App.failedCause ),
    /** To counter data store. */
    COUNTER( ProcessSchema.Process.counters );

  /** String value of the ScopeTarget. */
  final String value;

  /**
   * Constructor ScopeTarget creates a new ScopeTarget instance.
   *
   * @param value of type String
   */
  ScopeTarget( String value )
    {
    this.value = value;
    }

  @Override
  public String toString()
    {
    return value;
    }
  }
