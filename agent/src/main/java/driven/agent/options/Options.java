/*
 * Holds the agent's options as package-visible fields with defaults, and turns them into settings
 * for the plugin. The one-argument constructor hands the raw agent argument to OptionUtil.build
 * and then, if an options file is named, to OptionUtil.load, so the file is always read after the
 * argument is parsed. asDrivenPluginProperties maps the plugin-related fields onto a Properties
 * object backed by defaultProperties, writing a key only when its field was set or moved off its
 * default. printUsage and printHelpOn write a help screen whose option list comes from
 * OptionUtil.getPropertiesDescriptions, aligned by the longest option name.
 */
package driven.agent.options;

import driven.agent.util.AgentUtil;
import driven.agent.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;

/**
 * Fields carry no access modifier, so they are package-private and OptionUtil, in the same
 * package, can read and assign them directly. Integer, Float and String fields use null to mean
 * "not given", which asDrivenPluginProperties skips; primitive booleans cannot be unset, so only
 * their non-default value is ever emitted.
 */
public class Options
  {
  /**
   * Raw argument text as passed to the constructor, kept for getAgentArgument; it has no setter
   * and stays null when the no-argument constructor is used.
   */
  private String agentArgument;
  /**
   * Set only through setOptionsFile or by whatever OptionUtil.build assigns; the constructor reads
   * it after build so a file named inside the agent argument can be picked up.
   */
  @OptionDesc( "file to read options values from, all values take precedence\nrelative to current dir, else agent jar directory" )
  String optionsFile;
  @OptionDesc( "disable all logging in agent and plugin" )
  boolean agentDisableLogging = false;
  @OptionDesc( "enable debug logging in agent and plugin" )
  boolean agentDebugLogging = false;
  @OptionDesc( "enable logging the stacktrace making System and Runtime exit calls\nthis installs a custom SecurityManager if none installed" )
  boolean agentLogSystemExitCalls = false;
  @OptionDesc( "enable logging the stacktrace making submit calls\nthis helps in diagnosing the root main class and function" )
  boolean agentLogSubmitStackTrace = false;
  @OptionDesc( "force jvm to remain active until the monitored jobs complete, fail, or are killed\nappCompletionTimeout is not honored" )
  boolean agentExitOnlyOnJobCompletion = true;
  @OptionDesc( "on jvm exit, kill all running jobs\nwork will be marked as stopped if System.exit is called when detaching the client" )
  boolean agentKillJobsOnExit = false;
  @OptionDesc( "the Driven configuration URL, is an alternative to and takes precedence over drivenHosts and drivenAPIKey\nsee your team page for option value" )
  String drivenURL;
  @OptionDesc( "the API key to associate application executions with" )
  String drivenAPIKey;
  @OptionDesc( "the server host names and ports to send data to: host1:80,host2:8080" )
  String drivenHosts;
  @OptionDesc( "disable sending data to the server" )
  boolean drivenDisabled = false;
  @OptionDesc( "disable randomizing the host names on connection attempts" )
  boolean drivenHostRandomizationDisabled = false;
  @OptionDesc( "delay in millis to wait between buffer flush calls" )
  Integer drivenBufferFlushDelay;
  @OptionDesc( "max retry delay in millis to wait between attempts to re-connect to the Driven Server hosts\nretry attempts will back off incrementally until this value is reached, all hosts will be attempted before retry delay" )
  Integer drivenMaxConnectionRetry;
  @OptionDesc( "max duration across all server connection attempts to wait before shutting down the plugin\nresets after a successful connection" )
  Integer drivenMaxServerUnreachableTimeout;
  @OptionDesc( "socket timeout in millis" )
  Integer drivenSocketTimeout;
  @OptionDesc( "connection timeout in millis" )
  Integer drivenConnectionTimeout;
  @OptionDesc( "directory to place the disk buffer file" )
  String drivenBufferPath;
  @OptionDesc( "only use the drivenBufferPath location, if unavailable, disable the agent\nfalse by default" )
  boolean drivenUseBufferPathOnly = false;
  @OptionDesc( "attempt to use the currently configured 'temp' directory as provided by the Java System properties\ntrue by default" )
  boolean drivenUseTempPath = true;
  @OptionDesc( "attempt to use the current working directory as provided by the Java System properties\ntrue by default" )
  boolean drivenUseCWDPath = true;
  @OptionDesc( "attempt to use the current user home directory as provided by the Java System properties\ntrue by default" )
  boolean drivenUseHomePath = true;
  @OptionDesc( "the maximum file size that can be created by the disk buffer, in MB\ndefault is 100MB" )
  Integer drivenMaxBufferFileSize;
  @OptionDesc( "the percentage of available disk space that will issue an infrequent warning in the logs\ndefault 5%, 0 disables messages -- do not include the % sign" )
  Float drivenLowDiskSizeWarn;
  @OptionDesc( "the percentage of available disk space that will issue a frequent warning in the logs\ndefault 2.5%, 0 disables warnings -- do not include the % sign" )
  Float drivenLowDiskSizeError;
  @OptionDesc( "the minimum available disk space, in MB, that will prevent a disk/partition from being used, or disable the plugin once active\ndefault 200MB" )
  Integer drivenMinAvailableDiskSize;
  @OptionDesc( "the local directory to store copies of transmitted data" )
  String drivenArchiveDir;
  @OptionDesc( "disable sending slice level data and detailed low level performance visualizations, overrides server settings\nthis may reduce network traffic, load on any history servers, and indexing latency" )
  boolean drivenSuppressSliceData;
  @OptionDesc( "enable frequent updates of slice level data before slice completion, update on completion is the default, overrides server settings\nthis may increase network traffic, load on any history server, and indexing latency" )
  boolean drivenContinuousSliceData;
  @OptionDesc( "disable sending the command line argument data, overrides server settings\nthis prevents sending sensitive information that may appear on the command line" )
  boolean drivenSuppressJavaCommandData;
  @OptionDesc( "the name of this application. default is the jar name without version information" )
  String appName;
  @OptionDesc( "the version of this application. default is parsed from the jar name" )
  String appVersion;
  @OptionDesc( "tags that should be associated with this application: cluster:prod,dept:engineering" )
  String appTags;
  @OptionDesc( "timeout in millis to wait to send all completed application details\nsee agentExitOnlyOnJobCompletion to block until completion" )
  Integer appCompletionTimeout;
  @OptionDesc( "if any unit-of-work fails, mark the application as failed.\ndefault is if the last unit-of-work fails the app is marked as failed" )
  boolean appFailedOnAnyUoWFail = false;
  @OptionDesc( "if any unit-of-work has not been started, mark the application as failed.\ndefault is if the last unit-of-work fails the app is marked as failed" )
  boolean appFailedOnAnyUoWPending = false;
  @OptionDesc( "enable explain plan serialization. This option is disabled by default." )
  boolean uoWCaptureExplainPlans = false;
  @OptionDesc( "enable query statement sanitization.\nenabled by default" )
  boolean uoWSanitizeStatements = true;
  @OptionDesc( "types of statements to capture. Valid values are DML, DDL, DCL, TCL, UNKNOWN any combination or ALL.\ndefault is ALL" )
  String uoWCaptureStatementTypes = "ALL";
  /**
   * Used as the defaults layer of the Properties returned by asDrivenPluginProperties, so entries
   * here apply only where no option writes the same key.
   */
  Properties defaultProperties = new Properties();

  /**
   * Leaves every field at its declared default and agentArgument null; nothing is parsed or
   * loaded.
   */
  public Options()
    {
    }

  /**
   * Parsing order matters: build runs first, then load, so any field that load assigns replaces
   * the value build gave it.
   */
  public Options( String agentArgument )
    {
    this.agentArgument = agentArgument;

    // A non-empty system property wins over any options file named in the agent argument, because
    // getOptionsFile is consulted only when this is empty.
    String optionsFile = System.getProperty( "driven.agent.options.file" );

    // With neither source present the instance keeps its declared defaults, exactly like the
    // no-argument constructor except that agentArgument is recorded.
    if( StringUtil.isEmpty( agentArgument ) && StringUtil.isEmpty( optionsFile ) )
      return;

    // Runs even when agentArgument is empty, provided the system property is set, so build must
    // cope with an empty or null argument in that case.
    OptionUtil.build( this, agentArgument );

    // The local variable shadows the field; here it falls back to the field, which build may have
    // just filled from the argument.
    if( StringUtil.isEmpty( optionsFile ) )
      optionsFile = getOptionsFile();

    // The path is taken as given to File, so a relative path resolves against the JVM's working
    // directory unless OptionUtil.load resolves it otherwise.
    if( !StringUtil.isEmpty( optionsFile ) )
      OptionUtil.load( this, new File( optionsFile ) );
    }

  /**
   * Returns the field only, not the system property the constructor may have used instead.
   */
  public String getOptionsFile()
    {
    return optionsFile;
    }

  public void setOptionsFile( String optionsFile )
    {
    this.optionsFile = optionsFile;
    }

  public String getAgentArgument()
    {
    return agentArgument;
    }

  public Properties getDefaultProperties()
    {
    return defaultProperties;
    }

  /**
   * Replacing the object also redirects later addDefaultProperty calls to it; Properties objects
   * already returned by asDrivenPluginProperties keep pointing at the old one.
   */
  public void setDefaultProperties( Properties defaultProperties )
    {
    this.defaultProperties = defaultProperties;
    }

  /**
   * Properties extends Hashtable, so a null key or value throws NullPointerException here.
   */
  public void addDefaultProperty( String key, String value )
    {
    defaultProperties.setProperty( key, value );
    }

  public boolean isAgentDisableLogging()
    {
    return agentDisableLogging;
    }

  public void setAgentDisableLogging( boolean agentDisableLogging )
    {
    this.agentDisableLogging = agentDisableLogging;
    }

  public boolean isAgentDebugLogging()
    {
    return agentDebugLogging;
    }

  public void setAgentDebugLogging( boolean agentDebugLogging )
    {
    this.agentDebugLogging = agentDebugLogging;
    }

  /**
   * Defaults to true, unlike the other agent switches, which all start false.
   */
  public boolean isAgentExitOnlyOnJobCompletion()
    {
    return agentExitOnlyOnJobCompletion;
    }

  public void setAgentExitOnlyOnJobCompletion( boolean agentExitOnlyOnJobCompletion )
    {
    this.agentExitOnlyOnJobCompletion = agentExitOnlyOnJobCompletion;
    }

  public boolean isAgentKillJobsOnExit()
    {
    return agentKillJobsOnExit;
    }

  public void setAgentKillJobsOnExit( boolean agentKillJobsOnExit )
    {
    this.agentKillJobsOnExit = agentKillJobsOnExit;
    }

  public boolean isAgentLogSystemExitCalls()
    {
    return agentLogSystemExitCalls;
    }

  public void setAgentLogSystemExitCalls( boolean agentLogSystemExitCalls )
    {
    this.agentLogSystemExitCalls = agentLogSystemExitCalls;
    }

  public boolean isAgentLogSubmitStackTrace()
    {
    return agentLogSubmitStackTrace;
    }

  public void setAgentLogSubmitStackTrace( boolean agentLogSubmitStackTrace )
    {
    this.agentLogSubmitStackTrace = agentLogSubmitStackTrace;
    }

  /**
   * Null when no URL was given; asDrivenPluginProperties then writes no URL key, leaving the hosts
   * and API key entries, if set, to stand on their own.
   */
  public String getDrivenURL()
    {
    return drivenURL;
    }

  public void setDrivenURL( String drivenURL )
    {
    this.drivenURL = drivenURL;
    }

  public String getDrivenAPIKey()
    {
    return drivenAPIKey;
    }

  public void setDrivenAPIKey( String drivenAPIKey )
    {
    this.drivenAPIKey = drivenAPIKey;
    }

  public String getDrivenHosts()
    {
    return drivenHosts;
    }

  public void setDrivenHosts( String drivenHosts )
    {
    this.drivenHosts = drivenHosts;
    }

  public boolean isDrivenDisabled()
    {
    return drivenDisabled;
    }

  public void setDrivenDisabled( boolean drivenDisabled )
    {
    this.drivenDisabled = drivenDisabled;
    }

  public boolean isDrivenHostRandomizationDisabled()
    {
    return drivenHostRandomizationDisabled;
    }

  public void setDrivenHostRandomizationDisabled( boolean drivenHostRandomizationDisabled )
    {
    this.drivenHostRandomizationDisabled = drivenHostRandomizationDisabled;
    }

  /**
   * Null unless set; the boxed numeric getters in this class all return null for "not given"
   * rather than a default number.
   */
  public Integer getDrivenBufferFlushDelay()
    {
    return drivenBufferFlushDelay;
    }

  public void setDrivenBufferFlushDelay( Integer drivenBufferFlushDelay )
    {
    this.drivenBufferFlushDelay = drivenBufferFlushDelay;
    }

  public Integer getDrivenMaxConnectionRetry()
    {
    return drivenMaxConnectionRetry;
    }

  public void setDrivenMaxConnectionRetry( Integer drivenMaxConnectionRetry )
    {
    this.drivenMaxConnectionRetry = drivenMaxConnectionRetry;
    }

  public Integer getDrivenMaxServerUnreachableTimeout()
    {
    return drivenMaxServerUnreachableTimeout;
    }

  public void setDrivenMaxServerUnreachableTimeout( Integer drivenMaxServerUnreachableTimeout )
    {
    this.drivenMaxServerUnreachableTimeout = drivenMaxServerUnreachableTimeout;
    }

  public Integer getDrivenSocketTimeout()
    {
    return drivenSocketTimeout;
    }

  public void setDrivenSocketTimeout( Integer drivenSocketTimeout )
    {
    this.drivenSocketTimeout = drivenSocketTimeout;
    }

  public Integer getDrivenConnectionTimeout()
    {
    return drivenConnectionTimeout;
    }

  public void setDrivenConnectionTimeout( Integer drivenConnectionTimeout )
    {
    this.drivenConnectionTimeout = drivenConnectionTimeout;
    }

  public String getDrivenBufferPath()
    {
    return drivenBufferPath;
    }

  public void setDrivenBufferPath( String drivenBufferPath )
    {
    this.drivenBufferPath = drivenBufferPath;
    }

  public boolean isDrivenUseBufferPathOnly()
    {
    return drivenUseBufferPathOnly;
    }

  public void setDrivenUseBufferPathOnly( boolean drivenUseBufferPathOnly )
    {
    this.drivenUseBufferPathOnly = drivenUseBufferPathOnly;
    }

  public boolean isDrivenUseTempPath()
    {
    return drivenUseTempPath;
    }

  public void setDrivenUseTempPath( boolean drivenUseTempPath )
    {
    this.drivenUseTempPath = drivenUseTempPath;
    }

  public boolean isDrivenUseCWDPath()
    {
    return drivenUseCWDPath;
    }

  public void setDrivenUseCWDPath( boolean drivenUseCWDPath )
    {
    this.drivenUseCWDPath = drivenUseCWDPath;
    }

  public boolean isDrivenUseHomePath()
    {
    return drivenUseHomePath;
    }

  public void setDrivenUseHomePath( boolean drivenUseHomePath )
    {
    this.drivenUseHomePath = drivenUseHomePath;
    }

  public Integer getDrivenMaxBufferFileSize()
    {
    return drivenMaxBufferFileSize;
    }

  public void setDrivenMaxBufferFileSize( Integer drivenMaxBufferFileSize )
    {
    this.drivenMaxBufferFileSize = drivenMaxBufferFileSize;
    }

  /**
   * Percentages are stored as Float, so a value such as 2.5 keeps its fraction and is later
   * written as the text "2.5".
   */
  public Float getDrivenLowDiskSizeWarn()
    {
    return drivenLowDiskSizeWarn;
    }

  public void setDrivenLowDiskSizeWarn( Float drivenLowDiskSizeWarn )
    {
    this.drivenLowDiskSizeWarn = drivenLowDiskSizeWarn;
    }

  public Float getDrivenLowDiskSizeError()
    {
    return drivenLowDiskSizeError;
    }

  public void setDrivenLowDiskSizeError( Float drivenLowDiskSizeError )
    {
    this.drivenLowDiskSizeError = drivenLowDiskSizeError;
    }

  public Integer getDrivenMinAvailableDiskSize()
    {
    return drivenMinAvailableDiskSize;
    }

  public void setDrivenMinAvailableDiskSize( Integer drivenMinAvailableDiskSize )
    {
    this.drivenMinAvailableDiskSize = drivenMinAvailableDiskSize;
    }

  public boolean isDrivenSuppressSliceData()
    {
    return drivenSuppressSliceData;
    }

  public void setDrivenSuppressSliceData( boolean drivenSuppressSliceData )
    {
    this.drivenSuppressSliceData = drivenSuppressSliceData;
    }

  public boolean isDrivenContinuousSliceData()
    {
    return drivenContinuousSliceData;
    }

  public void setDrivenContinuousSliceData( boolean drivenContinuousSliceData )
    {
    this.drivenContinuousSliceData = drivenContinuousSliceData;
    }

  public boolean isDrivenSuppressJavaCommandData()
    {
    return drivenSuppressJavaCommandData;
    }

  public void setDrivenSuppressJavaCommandData( boolean drivenSuppressJavaCommandData )
    {
    this.drivenSuppressJavaCommandData = drivenSuppressJavaCommandData;
    }

  public String getAppName()
    {
    return appName;
    }

  public void setAppName( String appName )
    {
    this.appName = appName;
    }

  public String getAppVersion()
    {
    return appVersion;
    }

  public void setAppVersion( String appVersion )
    {
    this.appVersion = appVersion;
    }

  public String getAppTags()
    {
    return appTags;
    }

  /**
   * split drops trailing empty strings and does not trim, so "cluster:prod,dept:eng," gives two
   * tags, "a, b" gives "a" and " b", and an empty string gives a single empty tag rather than
   * none.
   */
  public String[] getAppTagsArray()
    {
    if( appTags == null )
      return new String[ 0 ];

    return appTags.split( "," );
    }

  public void setAppTags( String appTags )
    {
    this.appTags = appTags;
    }

  public Integer getAppCompletionTimeout()
    {
    return appCompletionTimeout;
    }

  public void setAppCompletionTimeout( Integer appCompletionTimeout )
    {
    this.appCompletionTimeout = appCompletionTimeout;
    }

  public boolean isAppFailedOnAnyUoWFail()
    {
    return appFailedOnAnyUoWFail;
    }

  public void setAppFailedOnAnyUoWFail( boolean appFailedOnAnyUoWFail )
    {
    this.appFailedOnAnyUoWFail = appFailedOnAnyUoWFail;
    }

  public boolean isAppFailedOnAnyUoWPending()
    {
    return appFailedOnAnyUoWPending;
    }

  public void setAppFailedOnAnyUoWPending( boolean appFailedOnAnyUoWPending )
    {
    this.appFailedOnAnyUoWPending = appFailedOnAnyUoWPending;
    }

  public String getDrivenArchiveDir()
    {
    return drivenArchiveDir;
    }

  public void setDrivenArchiveDir( String drivenArchiveDir )
    {
    this.drivenArchiveDir = drivenArchiveDir;
    }

  public boolean isUoWCaptureExplainPlans()
    {
    return uoWCaptureExplainPlans;
    }

  public void setUoWCaptureExplainPlans( boolean uoWCaptureExplainPlans )
    {
    this.uoWCaptureExplainPlans = uoWCaptureExplainPlans;
    }

  public boolean isUoWSanitizeStatements()
    {
    return uoWSanitizeStatements;
    }

  public void setUoWSanitizeStatements( boolean uoWSanitizeStatements )
    {
    this.uoWSanitizeStatements = uoWSanitizeStatements;
    }

  public String getUoWCaptureStatementTypes()
    {
    return uoWCaptureStatementTypes;
    }

  /**
   * A null argument throws NullPointerException at split before any check runs.
   */
  public void setUoWCaptureStatementTypes( String types )
    {
    // Each part is checked as written, with no trimming or case change, so "DML,DDL" passes while
    // "DML, DDL" or "dml" fails through StatementType.valueOf.
    String[] parts = types.split( "," );

    // validates each value, throws on an unknown statement type
    for( String type : parts )
      StatementType.valueOf( type );

    // Assigned only after every part passes, so a rejected list leaves the previous value in
    // place; the field's initial "ALL" never goes through this check.
    uoWCaptureStatementTypes = types;
    }

  /**
   * Builds a fresh Properties each call, with defaultProperties linked as defaults rather than
   * copied: getProperty and stringPropertyNames see default entries, but keySet, entrySet and size
   * show only the keys written below. Agent-side options (logging, exit handling, options file),
   * appName, appVersion, appTags and the statement-capture options are not mapped here.
   */
  public Properties asDrivenPluginProperties()
    {
    Properties properties = new Properties( defaultProperties );

    // Booleans whose field default is false are written as "true" only when switched on; nothing
    // is written while they stay false, leaving any default entry or the plugin's own default in
    // force.
    if( drivenDisabled )
      properties.setProperty( "cascading.management.document.service.disabled", "true" );

    if( drivenURL != null )
      properties.setProperty( "driven.management.document.service.url", drivenURL );

    if( drivenAPIKey != null )
      properties.setProperty( "driven.management.document.service.apikey", drivenAPIKey );

    if( drivenHosts != null )
      properties.setProperty( "driven.management.document.service.hosts", drivenHosts );

    // Inverted mapping: disabling randomization writes "false" to the randomize key.
    if( drivenHostRandomizationDisabled )
      properties.setProperty( "driven.management.document.service.hosts.randomize", "false" );

    // Boxed numbers are written through toString, so 500 becomes "500"; a null field writes
    // nothing.
    if( drivenBufferFlushDelay != null )
      properties.setProperty( "driven.management.document.service.flush.wait.millis", drivenBufferFlushDelay.toString() );

    if( drivenMaxConnectionRetry != null )
      properties.setProperty( "driven.management.document.service.max.retry.millis", drivenMaxConnectionRetry.toString() );

    if( drivenMaxServerUnreachableTimeout != null )
      properties.setProperty( "driven.management.document.service.max.server.unreachable.millis", drivenMaxServerUnreachableTimeout.toString() );

    if( drivenSocketTimeout != null )
      properties.setProperty( "driven.management.document.service.socket.timeout", drivenSocketTimeout.toString() );

    if( drivenConnectionTimeout != null )
      properties.setProperty( "driven.management.document.service.connection.timeout", drivenConnectionTimeout.toString() );

    if( drivenBufferPath != null )
      properties.setProperty( "driven.management.document.service.buffer.disk.path", drivenBufferPath );

    if( drivenUseBufferPathOnly )
      properties.setProperty( "driven.management.document.service.buffer.disk.path.only", "true" );

    // These three flags default to true, so a key is written only when one is turned off, and then
    // with the value "false".
    if( !drivenUseTempPath )
      properties.setProperty( "driven.management.document.service.buffer.disk.path.temp.enabled", "false" );

    if( !drivenUseCWDPath )
      properties.setProperty( "driven.management.document.service.buffer.disk.path.cwd.enabled", "false" );

    if( !drivenUseHomePath )
      properties.setProperty( "driven.management.document.service.buffer.disk.path.home.enabled", "false" );

    if( drivenMaxBufferFileSize != null )
      properties.setProperty( "driven.management.document.service.buffer.disk.file.size.max.mb", drivenMaxBufferFileSize.toString() );

    // Float.toString renders whole numbers with a fraction, so a warn value of 5 is written as
    // "5.0".
    if( drivenLowDiskSizeWarn != null )
      properties.setProperty( "driven.management.document.service.buffer.disk.available.warn.percent", drivenLowDiskSizeWarn.toString() );

    if( drivenLowDiskSizeError != null )
      properties.setProperty( "driven.management.document.service.buffer.disk.available.error.percent", drivenLowDiskSizeError.toString() );

    if( drivenMinAvailableDiskSize != null )
      properties.setProperty( "driven.management.document.service.buffer.disk.available.fail.min.mb", drivenMinAvailableDiskSize.toString() );

    if( drivenArchiveDir != null )
      properties.setProperty( "driven.management.document.service.archive.dir", drivenArchiveDir );

    if( drivenSuppressSliceData )
      properties.setProperty( "driven.protocol.slice.suppress", "true" );

    // Inverted mapping: asking for continuous slice data writes "false" to the state-change-only
    // key.
    if( drivenContinuousSliceData )
      properties.setProperty( "driven.protocol.slice.state_change_only", "false" );

    if( drivenSuppressJavaCommandData )
      properties.setProperty( "driven.protocol.command.suppress", "true" );

    // The completion timeout is passed on in millis as given; agentExitOnlyOnJobCompletion is not
    // written, so this class does not enforce the rule between the two.
    if( appCompletionTimeout != null )
      properties.setProperty( "driven.management.state.service.appstats.completion.timeout", appCompletionTimeout.toString() );

    if( appFailedOnAnyUoWFail )
      properties.setProperty( "driven.management.state.service.appstats.failonflow", "true" );

    if( appFailedOnAnyUoWPending )
      properties.setProperty( "driven.management.state.service.appstats.failonpending", "true" );

    return properties;
    }

  /**
   * Writes the header lines, then the option table from printHelpOn; the usage text shows the
   * agent-argument syntax of semicolon-separated key=value pairs with comma-separated multiple
   * values.
   */
  public void printUsage( PrintStream printStream ) throws IOException
    {
    // When the version cannot be found the placeholder "<version>" is used in the version line and
    // in both example command lines.
    String drivenAgentVersion = AgentUtil.getDrivenAgentVersion();

    if( drivenAgentVersion == null )
      drivenAgentVersion = "<version>";

    println( printStream, "This is the Driven Agent 'java agent' library" );
    // The plugin version is not given a placeholder; if it is null, String.format prints the word
    // "null".
    println( printStream, "Driven Agent Version: %s", drivenAgentVersion );
    println( printStream, "Driven Plugin Version: %s", AgentUtil.getDrivenPluginVersion() );
    // Calls with no extra arguments resolve to the two-argument println, since Java picks a
    // non-varargs overload before a varargs one, so the text is printed without format processing.
    println( printStream, "" );
    println( printStream, "This library should be added to all applications that should be monitored by Driven" );
    println( printStream, "For example:" );
    println( printStream, " java -javaagent:/path/to/driven-agent-[framework]-%s.jar[=key1=value1;key2=value2,value3] <other java arguments>", drivenAgentVersion );
    println( printStream, "" );
    println( printStream, "The agent accepts a number of agent and plugin options as key value pairs." );
    println( printStream, "The equals sign (=) is required immediately after the jar path, and between all key and value pairs." );
    println( printStream, "Each pair is delimited by a semi-colon (;)," );
    println( printStream, "and multiple values for a given key are delimited by a comma (,)." );
    println( printStream, "" );
    println( printStream, "For detailed documentation, visit: http://docs.example/documentation/" );
    println( printStream, "" );
    println( printStream, "To generate a .properties file template, launch this jar with a dash (-):" );
    println( printStream, " java -jar /path/to/driven-agent-[framework]-%s.jar - > driven-agent.properties", drivenAgentVersion );
    println( printStream, "" );
    println( printStream, "Options:" );
    printHelpOn( printStream );
    }

  /**
   * Prints the message as is, so a literal percent sign in it is not treated as a format
   * specifier.
   */
  private void println( PrintStream printStream, String message )
    {
    printStream.println( message );
    }

  /**
   * Runs the message through String.format; a stray percent sign or too few arguments throws from
   * the formatter.
   */
  private void println( PrintStream printStream, String message, Object... args )
    {
    printStream.println( String.format( message, args ) );
    }

  /**
   * Prints one row per described option, a "key - text" first line followed by continuation rows
   * for each further line of the description, all padded to the longest key so the text column
   * lines up.
   */
  private void printHelpOn( PrintStream printStream )
    {
    Map<String, String> properties = OptionUtil.getPropertiesDescriptions();

    // With an empty description map max stays 0 and the loop below never runs, so no format built
    // from it is ever applied.
    int max = 0;

    for( String key : properties.keySet() )
      max = Math.max( max, key.length() );

    // The doubled percent signs survive this first format as single ones, so with a longest key of
    // 12 characters the row pattern becomes " %-12s %s %s", left-justifying each key in 12
    // columns.
    String justified = String.format( " %%-%ds %%s %%s", max );

    for( Map.Entry<String, String> entry : properties.entrySet() )
      {
      String value = entry.getValue();
      String[] split = value.split( "\n" );

      // A one-line description gives a single-element split, so only this row is printed for it.
      println( printStream, justified, entry.getKey(), "-", split[ 0 ] );

      // continuation lines are indented past the blanked-out key
      for( int i = 1; i < split.length; i++ )
        println( printStream, justified, entry.getKey().replaceAll( ".", " " ), " ", split[ i ] );
      }
    }

  /**
   * The text is formatted here and then printed through the two-argument println, so it is not
   * formatted a second time; a missing version prints as "null".
   */
  public void printAgentVersion( PrintStream printStream ) throws IOException
    {
    println( printStream, String.format( "Driven Agent %s", AgentUtil.getDrivenAgentVersion() ) );
    }

  /**
   * Lists every field except agentArgument, quoting string values so an unset one shows as 'null',
   * and ends with defaultProperties in Hashtable's {key=value} form.
   */
  @Override
  public String toString()
    {
    final StringBuilder sb = new StringBuilder( "Options{" );
    sb.append( "optionsFile='" ).append( optionsFile ).append( '\'' );
    sb.append( ", agentDisableLogging=" ).append( agentDisableLogging );
    sb.append( ", agentDebugLogging=" ).append( agentDebugLogging );
    sb.append( ", agentLogSystemExitCalls=" ).append( agentLogSystemExitCalls );
    sb.append( ", agentLogSubmitStackTrace=" ).append( agentLogSubmitStackTrace );
    sb.append( ", agentExitOnlyOnJobCompletion=" ).append( agentExitOnlyOnJobCompletion );
    sb.append( ", agentKillJobsOnExit=" ).append( agentKillJobsOnExit );
    sb.append( ", drivenURL='" ).append( drivenURL ).append( '\'' );
    sb.append( ", drivenAPIKey='" ).append( drivenAPIKey ).append( '\'' );
    sb.append( ", drivenHosts='" ).append( drivenHosts ).append( '\'' );
    sb.append( ", drivenDisabled=" ).append( drivenDisabled );
    sb.append( ", drivenHostRandomizationDisabled=" ).append( drivenHostRandomizationDisabled );
    sb.append( ", drivenBufferFlushDelay=" ).append( drivenBufferFlushDelay );
    sb.append( ", drivenMaxConnectionRetry=" ).append( drivenMaxConnectionRetry );
    sb.append( ", drivenMaxServerUnreachableTimeout=" ).append( drivenMaxServerUnreachableTimeout );
    sb.append( ", drivenSocketTimeout=" ).append( drivenSocketTimeout );
    sb.append( ", drivenConnectionTimeout=" ).append( drivenConnectionTimeout );
    sb.append( ", drivenBufferPath='" ).append( drivenBufferPath ).append( '\'' );
    sb.append( ", drivenUseBufferPathOnly=" ).append( drivenUseBufferPathOnly );
    sb.append( ", drivenUseTempPath=" ).append( drivenUseTempPath );
    sb.append( ", drivenUseCWDPath=" ).append( drivenUseCWDPath );
    sb.append( ", drivenUseHomePath=" ).append( drivenUseHomePath );
    sb.append( ", drivenMaxBufferFileSize=" ).append( drivenMaxBufferFileSize );
    sb.append( ", drivenLowDiskSizeWarn=" ).append( drivenLowDiskSizeWarn );
    sb.append( ", drivenLowDiskSizeError=" ).append( drivenLowDiskSizeError );
    sb.append( ", drivenMinAvailableDiskSize=" ).append( drivenMinAvailableDiskSize );
    sb.append( ", drivenArchiveDir='" ).append( drivenArchiveDir ).append( '\'' );
    sb.append( ", drivenSuppressSliceData=" ).append( drivenSuppressSliceData );
    sb.append( ", drivenContinuousSliceData=" ).append( drivenContinuousSliceData );
    sb.append( ", drivenSuppressJavaCommandData=" ).append( drivenSuppressJavaCommandData );
    sb.append( ", appName='" ).append( appName ).append( '\'' );
    sb.append( ", appVersion='" ).append( appVersion ).append( '\'' );
    sb.append( ", appTags='" ).append( appTags ).append( '\'' );
    sb.append( ", appCompletionTimeout=" ).append( appCompletionTimeout );
    sb.append( ", appFailedOnAnyUoWFail=" ).append( appFailedOnAnyUoWFail );
    sb.append( ", appFailedOnAnyUoWPending=" ).append( appFailedOnAnyUoWPending );
    sb.append( ", uoWCaptureExplainPlans=" ).append( uoWCaptureExplainPlans );
    sb.append( ", uoWSanitizeStatements=" ).append( uoWSanitizeStatements );
    sb.append( ", uoWCaptureStatementTypes='" ).append( uoWCaptureStatementTypes ).append( '\'' );
    sb.append( ", defaultProperties=" ).append( defaultProperties );
    sb.append( '}' );
    return sb.toString();
    }
  }
