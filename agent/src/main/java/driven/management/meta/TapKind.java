/*
 * The roles a tap can have: source, sink, trap, or none.
 */
package driven.management.meta;

public enum TapKind
  {
  SOURCE,
  SINK,
  TRAP,
  NOKIND
  }
