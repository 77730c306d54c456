/*
 * Checks that DiagnosticsParser recognises a Tez vertex failure and takes the branch name from the
 * brackets after the failure-while-running-task marker.
 */
package driven.management.json.diagnostics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DiagnosticsParserTest
  {
  @Test
  public void aTezFailureNamesTheBranchInBracketsAfterItsMarker()
    {
    Diagnostics diagnostics = DiagnosticsParser.parse( new String[]{
      "Vertex [Map 1] failed, info=[Error: Failure while running task:[wordcount-branch] java.lang.RuntimeException: boom"} );

    assertEquals( "TezDiagnosticsParser", diagnostics.parseType );
    assertEquals( "wordcount-branch", diagnostics.branchName );
    }
  }
