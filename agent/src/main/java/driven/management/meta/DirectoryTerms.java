package driven.management.meta;

import driven.management.schema.ProcessSchema;
import driven.management.schema.TapSchema;

/**
 * The DirectoryTerms class defines static constants used when querying the directory.
 */
public class DirectoryTerms extends Terms
  {
  /**
   * Field DEFAULT_DIRECTORY_RESULT_FIELDS is the default list of columns to return in any directory search result.
   */
  public static final String[] DEFAULT_DIRECTORY_RESULT_FIELDS = { ProcessSchema.Process.id, TapSchema.Tap.uri, TapSchema.Tap.parts };
  }
