/*
 * Immutable record of one parsed failure: the parser's name, four extracted locations and causes,
 * and the raw diagnostic lines, stored as passed rather than copied.
 */
package driven.management.json.diagnostics;

public class Diagnostics
  {
  public final String parseType;
  public final String branchName;
  public final String pipeLocation;
  public final String failureCause;
  public final String failedMethodLocation;
  public final String[] diagnostics;

  protected Diagnostics( String parseType, String branchName, String pipeLocation, String failureCause, String failedMethodLocation, String[] diagnostics )
    {
    this.parseType = parseType;
    this.branchName = branchName;
    this.pipeLocation = pipeLocation;
    this.failureCause = failureCause;
    this.failedMethodLocation = failedMethodLocation;
    this.diagnostics = diagnostics;
    }
  }
