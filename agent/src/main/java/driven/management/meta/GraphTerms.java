package driven.management.meta;

import driven.management.schema.ProcessSchema;

/**
 * The GraphTerms class defines
 * static constants used when querying graphs.
 */
public class GraphTerms extends Terms
  {
  /** Field DEFAULT_GRAPH_RESULT_FIELDS is the default list of columns to return in any graph search result. */
  public static final String[] DEFAULT_GRAPH_RESULT_FIELDS = { ProcessSchema.Process.id, ProcessSchema.Process.type };
  }
