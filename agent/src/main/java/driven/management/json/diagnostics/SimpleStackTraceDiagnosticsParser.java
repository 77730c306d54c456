/*
 * Fills the four Diagnostics fields from the first four strings that ExceptionTraceUtil.parse
 * returns for a single flattened trace.
 */
package driven.management.json.diagnostics;

import driven.common.util.ExceptionTraceUtil;

public class SimpleStackTraceDiagnosticsParser extends DiagnosticsParser
  {
  private final String[] extractedStrings;

  protected SimpleStackTraceDiagnosticsParser( String[] diagnostics, String flattenedString )
    {
    super( diagnostics );
    // Parsing happens once, here, and each getter only indexes the stored result. If the result is
    // shorter than four, the getter for a missing index throws.
    extractedStrings = ExceptionTraceUtil.parse( flattenedString );
    }

  @Override
  public String getBranchName()
    {
    return extractedStrings[ 0 ];
    }

  @Override
  public String getPipeLocation()
    {
    return extractedStrings[ 1 ];
    }

  @Override
  public String getFailureCause()
    {
    return extractedStrings[ 2 ];
    }

  @Override
  public String getFailedMethodLocation()
    {
    return extractedStrings[ 3 ];
    }
  }
