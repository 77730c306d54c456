package driven.search;

/**
 * How the values of a searchable field parse.
 */
public enum SearchType
  {
    /**
     * StringValue is the default in Searchable.
     */
    StringValue, Numeric, NumberValue, Duration, DateTime, Bytes
  }
