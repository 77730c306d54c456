/*
 * Slice kinds; isTez is true only for the exact names SPLIT or PARTITIONED, so null gives false.
 */
package driven.management.meta;

public enum SliceKind
  {
  MAPPER, REDUCER, // hadoop M/R
  SPLIT, PARTITIONED; // tez

  public static boolean isTez(String sliceKind) {
    return SPLIT.name().equals(sliceKind) || PARTITIONED.name().equals(sliceKind);
  }
}
