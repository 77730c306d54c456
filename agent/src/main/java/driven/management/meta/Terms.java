/*
 * Holds facet key strings and two static helpers that subclasses use to build combined field
 * arrays and term sets.
 */
package driven.management.meta;

import driven.extension.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;

public class Terms
  {
  public static final String FACET_TERMS = "facet";
  public static final String FACET_STATS = "stats";

  public static final String FACET_COUNT = "count";
  public static final String FACET_TOTAL = "total";
  public static final String FACET_MIN = "min";
  public static final String FACET_MAX = "max";
  public static final String FACET_MEAN = "mean";
  public static final String FACET_SUM_SQ = "sum_of_squares";
  public static final String FACET_VARIANCE = "variance";
  public static final String FACET_STD_DEV = "std_deviation";

  /**
   * Adds every given set into one new set from Sets.newHashSet, so duplicates collapse; with no
   * arguments the result is empty.
   */
  static Set<String> newHashSetOver(Set<String>... sets)
    {
    Set<String> union = Sets.newHashSet();

    for( Set<String> set : sets )
      union.addAll( set );

    return union;
    }

  /**
   * Concatenates the arrays in argument order and keeps duplicates; for example
   * flatten({"a","b"},{"b"}) returns {"a","b","b"}.
   */
  static String[] flatten(String[]... values)
    {
    LinkedList<String> list = new LinkedList<String>();

    for(String[] value : values)
      Collections.addAll(list, value);

    return list.toArray(new String[list.size()]);
    }
  }
