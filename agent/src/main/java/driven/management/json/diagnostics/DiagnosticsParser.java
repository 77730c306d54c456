/*
 * Turns raw diagnostic lines into a Diagnostics record. parse picks a subclass from the first
 * line, and getDiagnostics then calls that subclass's four extractors to fill the record.
 */
package driven.management.json.diagnostics;

public abstract class DiagnosticsParser
  {
  protected final String[] diagnostics;

  protected DiagnosticsParser( String[] diagnostics )
    {
    this.diagnostics = diagnostics;
    }

  public Diagnostics getDiagnostics()
    {
    return new Diagnostics( getParserName(), getBranchName(), getPipeLocation(), getFailureCause(), getFailedMethodLocation(), diagnostics );
    }

  protected String getParserName()
    {
    // The recorded parser name is the runtime subclass's simple name, such as
    // TezDiagnosticsParser.
    return getClass().getSimpleName();
    }

  protected abstract String getBranchName();

  protected abstract String getPipeLocation();

  protected abstract String getFailureCause();

  protected abstract String getFailedMethodLocation();

  public static Diagnostics parse( String[] diagnostics )
    {
    return getDiagnosticsParser( diagnostics ).getDiagnostics();
    }

  protected static DiagnosticsParser getDiagnosticsParser( String[] diagnostic )
    {
    // A first line containing "failed, info=[Error:" selects the Tez parser. Any other input goes
    // to the stack-trace parser together with its last line. An empty array throws
    // ArrayIndexOutOfBoundsException here.
    return diagnostic[ 0 ].contains( "failed, info=[Error:" ) ? new TezDiagnosticsParser( diagnostic ) : new SimpleStackTraceDiagnosticsParser( diagnostic, diagnostic[ diagnostic.length - 1 ] );
    }
  }
