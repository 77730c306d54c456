package driven.management.json.diagnostics;

/**
 * Extracts fields from Tez failure text; every lookup returns null when its marker is missing.
 */
public class TezDiagnosticsParser extends DiagnosticsParser
  {
  protected TezDiagnosticsParser( String[] diagnostics )
    {
    super( diagnostics );
    }

  @Override
  public String getBranchName()
    {
    String startMarker = "Failure while running task:";
    int index = getStartPos( diagnostics[ 0 ], startMarker );
    if( index < 0 )
      return null;

    // Extract branchName inside [] e.g. [branchName]
    int startPos = diagnostics[ 0 ].indexOf( "[", index ) + 1;
    // The closing bracket is the first one after the opening one.
    int endPos = diagnostics[ 0 ].indexOf( "]", startPos );

    // A missing "[" gives a startPos of 0 after the +1.
    if( startPos <= 0 || endPos < 0 )
      return null;

    return diagnostics[ 0 ].substring( startPos, endPos );
    }

  @Override
  public String getPipeLocation()
    {
    String startMarker = "getPipe(";
    int startPos = getStartPos( diagnostics[ 0 ], startMarker );
    // When the marker is absent startPos is -1 and the search starts at 0, but the guard below
    // still returns null.
    int endPos = diagnostics[ 0 ].indexOf( ")]", startPos );

    if( startPos < 0 || endPos < 0 )
      return null;

    return diagnostics[ 0 ].substring( startPos, endPos );
    }

  @Override
  public String getFailureCause()
    {
    for( String curLine : diagnostics )
      {
      if( curLine.contains( "Caused by: " ) )
        return curLine.replaceAll( "Caused by: ", "" );
      }
    return null;
    }

  @Override
  public String getFailedMethodLocation()
    {
    int pos = 0;
    // The location is taken from the line right after the first "Caused by: "; a cause on the last
    // line yields null.
    for( String curLine : diagnostics )
      {
      if( curLine.contains( "Caused by: " ) && pos < ( diagnostics.length - 1 ) )
        return diagnostics[ pos + 1 ].replaceAll( "at ", "" );
      pos++;
      }
    return null;
    }

  // Returns the position just after the given marker, or -1 if the marker is absent
  protected int getStartPos( String searchString, String startMarker )
    {
    int index = searchString.indexOf( startMarker );

    if( index < 0 )
      return -1;

    return index + startMarker.length();
    }
  }
