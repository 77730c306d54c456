/*
 * Enumerates statement kinds: four named categories plus ALL and UNKNOWN.
 */
package driven.agent.options;

public enum StatementType
  {
    ALL,
    DML,
    DDL,
    DCL,
    TCL,
    UNKNOWN
  }
