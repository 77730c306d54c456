package driven.search;

/**
 * Case handling of a searchable field: kept as is, or lowered ("down") before it is searched.
 */
public enum SearchCase
  {
    /**
     * Sensitive is the default in Searchable.
     */
    Sensitive, Sensitive_Down
  }
