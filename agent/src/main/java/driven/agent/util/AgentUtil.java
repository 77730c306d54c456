/*
 * Static helpers for the agent at run time: loading agent and plugin properties through this
 * class's loader, locating the jars that hold agent and plugin classes, and tracking flows until
 * they finish. addFlowListener registers flows in the shared queue, and their listener removes
 * them when they stop or complete. waitForAllFlowsCompletion drains the queue; it runs from the
 * shutdown hook, or from waitForCompletion, which then flushes the document service. Version
 * properties are cached in static fields after the first lookup. Diagnostic helpers log stack
 * frames for instrumented calls and for exit requests.
 */
package driven.agent.util;

import cascading.flow.Flow;
import cascading.flow.FlowListener;
import cascading.util.ShutdownUtil;

import driven.common.util.logging.DrivenLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Permission;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static driven.agent.util.AgentLogger.LOG;

public class AgentUtil
  {
  /**
   * Source snippets inserted into instrumented methods, that call back into this class by its full
   * name, so renaming the class or these methods breaks them.
   */
  public static final String CODE_LOG_STATIC_CALL_FORMAT = "{ driven.agent.util.AgentUtil.logCall( null, \"%s\" ); }";
  /**
   * %s is filled with the message; this variant passes the instrumented instance as the logged
   * target.
   */
  public static final String CODE_LOG_THIS_CALL_FORMAT = "{ driven.agent.util.AgentUtil.logCall( this, \"%s\" ); }";
  /**
   * Makes the instrumented method block until tracked flows finish and the document service is
   * flushed.
   */
  public static final String CODE_AWAIT_COMPLETION = "{ driven.agent.util.AgentUtil.waitForCompletion(); }";
  /**
   * Classpath resource whose CASCADING_SERVICES_JAR key holds the plugin jar path that
   * getDrivenPluginJarPath falls back on.
   */
  public static final String CASCADING_SERVICES = "cascading-service.properties";
  public static final String CASCADING_SERVICES_JAR = "cascading.management.service.jar";

  /**
   * Holds flows that have not yet stopped or completed. A thread-safe queue is used because
   * listener callbacks remove entries while waitForAllFlowsCompletion polls it.
   */
  public static final LinkedBlockingQueue<Flow> flows = new LinkedBlockingQueue<Flow>();

  /**
   * Set before loading and never reset, so a failed or empty load stays empty for the life of the
   * class.
   */
  private static Properties agentVersionProperties; // cache
  private static Properties pluginVersionProperties; // cache

  private static SecurityManager securityManager;
  /**
   * Non-null once installCompletionShutdownHook has run; it keeps a second hook from being added.
   */
  private static ShutdownUtil.Hook hook;

  public static void setSystemProperties()
    {
    System.setProperty( "cascading.jvm.shutdown.non-daemon", "true" );
    }

  /**
   * Copies the agent name and version from driven-agent.properties into system properties through
   * PropertyUtil.
   */
  public static void setAgentProperties()
    {
    Properties properties = loadAgentProperties();

    PropertyUtil.setSystemPropertyFrom( properties, "driven.agent.name" );
    PropertyUtil.setSystemPropertyFrom( properties, "driven.agent.version" );
    }

  /**
   * A missing resource yields empty properties, and a read failure is ignored, leaving whatever
   * was loaded.
   */
  public static Properties loadAgentProperties()
    {
    Properties properties = new Properties();

    InputStream inputStream = getClassClassLoader().getResourceAsStream( "driven/agent/driven-agent.properties" );

    if( inputStream == null )
      {
      AgentLogger.LOG.debug( "driven-agent.properties not found" );
      return properties;
      }

    try
      {
      properties.load( inputStream );
      inputStream.close();
      }
    catch( IOException exception )
      {
      // ignore
      }

    return properties;
    }

  /**
   * Only when agent and plugin come from the same jar does this set the system property that
   * disables the management service jar setting.
   */
  public static void disableServicePropertiesIfBundled()
    {
    if( isBundledAgent() )
      System.setProperty( "cascading.management.service.jar.disable", "true" );
    }

  /**
   * True only when both jar paths are found and equal, that is, when the plugin class is loaded
   * from the agent's own jar.
   */
  public static boolean isBundledAgent()
    {
    String drivenAgentJarPath = getDrivenAgentJarPath();

    String drivenPluginJarPath = getDrivenPluginJarPath();

    return drivenAgentJarPath != null && drivenPluginJarPath != null && drivenAgentJarPath.equals( drivenPluginJarPath );
    }

  /**
   * First looks for the jar that holds the plugin's document service class. If none is found, it
   * falls back to the jar path in cascading-service.properties, and returns null if that also
   * fails or lacks the key.
   */
  public static String getDrivenPluginJarPath()
    {
    String className = "driven.management.cascading3.rest.DrivenDocumentService";

    String pluginJar = findContainingJar( ReflectUtil.loadClassSafe( className ) );

    if( pluginJar == null )
      {
      try
        {
        return AgentUtil.loadCascadingServicesProperties().getProperty( CASCADING_SERVICES_JAR );
        }
      catch( Throwable throwable ) // lots of possible errors, including runtime dependencies
        {
        // ignore
        }
      }

    return pluginJar;
    }

  public static String getDrivenAgentJarPath()
    {
    return findContainingJar( AgentUtil.class );
    }

  public static boolean hasDrivenAgentVersion()
    {
    return !StringUtil.isEmpty( getAgentVersionProperties().getProperty( "driven.agent.release.major" ) );
    }

  /**
   * Builds major.minor or major.minor-build, e.g. 2, 1 and 37 give "2.1-37", and a missing build
   * number gives "2.1". Returns null when the major version is absent.
   */
  public static String getDrivenAgentVersion()
    {
    Properties properties = getAgentVersionProperties();

    String major = properties.getProperty( "driven.agent.release.major" );

    if( StringUtil.isEmpty( major ) )
      return null;

    String minor = properties.getProperty( "driven.agent.release.minor" );
    String buildNumber = properties.getProperty( "driven.agent.build.number" );

    if( StringUtil.isEmpty( buildNumber ) )
      return String.format( "%s.%s", major, minor );

    return String.format( "%s.%s-%s", major, minor, buildNumber );
    }

  /**
   * Loads from driven/agent/ once. Errors of any kind are swallowed, so a version lookup cannot
   * fail the agent.
   */
  private static Properties getAgentVersionProperties()
    {
    if( agentVersionProperties != null )
      return agentVersionProperties;

    agentVersionProperties = new Properties();

    String resourcePath = "driven/agent/";

    try
      {
      loadVersionProperties( agentVersionProperties, resourcePath );
      }
    catch( Throwable throwable ) // lots of possible errors, including runtime dependencies
      {
      // ignore
      }

    return agentVersionProperties;
    }

  /**
   * Prefers the plugin version property. Otherwise it returns a bracketed text that names the
   * plugin jar path, or says no jar was found and logs an error.
   */
  public static String getDrivenPluginVersion()
    {
    Properties properties = getPluginVersionProperties();

    String versionString = properties.getProperty( "driven.management.document.service.plugin.version" );

    if( versionString != null )
      return versionString;

    String path = getDrivenPluginJarPath();

    if( path == null )
      {
      LOG.error( "unable to find plugin jar in CLASSPATH or path in '{}' properties file", CASCADING_SERVICES );
      return String.format( "[unknown - unable to find plugin jar in CLASSPATH or path in '%s' properties file]", CASCADING_SERVICES );
      }

    return String.format( "[unknown - plugin jar located at: %s]", path );
    }

  private static Properties getPluginVersionProperties()
    {
    if( pluginVersionProperties != null )
      return pluginVersionProperties;

    pluginVersionProperties = new Properties();

    String resourcePath = "driven/management/";

    try
      {
      loadVersionProperties( pluginVersionProperties, resourcePath );
      }
    catch( Throwable throwable ) // lots of possible errors, including runtime dependencies
      {
      // ignore
      }

    return pluginVersionProperties;
    }

  /**
   * Reads path + version.properties from the first copy on the classpath, warning when there are
   * several. It then overlays path + build.number.properties when that exists, so build keys
   * override same-named version keys. The build file is not read when no version file exists.
   */
  public static Properties loadVersionProperties( Properties properties, String path ) throws IOException
    {
    String resourceFile = path + "version.properties";

    List<URL> urls = Collections.list( getClassClassLoader().getResources( resourceFile ) );

    if( urls.isEmpty() )
      return properties;

    warnOnDuplicate( resourceFile, urls );

    URL resource = urls.get( 0 );

    InputStream inputStream = resource.openStream();

    if( inputStream == null )
      return properties;

    try
      {
      properties.load( inputStream );
      }
    finally
      {
      inputStream.close();
      }

    inputStream = getClassClassLoader().getResourceAsStream( path + "build.number.properties" );

    if( inputStream == null )
      return properties;

    try
      {
      properties.load( inputStream );
      }
    finally
      {
      inputStream.close();
      }

    return properties;
    }

  /**
   * Uses the same first-copy rule for cascading-service.properties, and returns empty properties
   * when none is on the classpath.
   */
  public static Properties loadCascadingServicesProperties() throws IOException
    {
    Properties properties = new Properties();

    List<URL> urls = Collections.list( getClassClassLoader().getResources( CASCADING_SERVICES ) );

    if( urls.isEmpty() )
      return properties;

    warnOnDuplicate( CASCADING_SERVICES, urls );

    // The source is logged at debug only when exactly one copy exists; several copies were already
    // warned about.
    if( urls.size() == 1 )
      AgentLogger.LOG.debug( "plugin jar path property found in: {}", urls.get( 0 ) );

    URL resource = urls.get( 0 );

    InputStream inputStream = resource.openStream();

    if( inputStream == null )
      return properties;

    try
      {
      properties.load( inputStream );
      }
    finally
      {
      inputStream.close();
      }

    return properties;
    }

  /**
   * Logs the agent and plugin versions, printing "<version>" when no agent major version is known.
   */
  public static void logInfoVersion()
    {
    String version = AgentUtil.getDrivenAgentVersion();

    if( version == null )
      version = "<version>";

    LOG.info( "Driven Agent Version: {}, Driven Plugin Version: {}", version, AgentUtil.getDrivenPluginVersion() );
    }

  /**
   * Warns only for two or more copies. Both callers return early on an empty list, so it is never
   * passed one.
   */
  private static void warnOnDuplicate( String resourceName, List<URL> resources )
    {
    if( resources.size() == 1 )
      return;

    if( resources.size() > 1 )
      LOG.warn( "found multiple '{}' files on the CLASSPATH. Please check your dependencies: {}, using first returned", resourceName, StringUtil.join( resources, "," ) );
    }

  /**
   * Returns the full path name of the Jar file that contains the given class.
   *
   * @param someClass the class
   * @return the jar file
   */
  public static String findContainingJar( Class<?> someClass )
    {
    if( someClass == null )
      return null;

    ClassLoader loader = someClass.getClassLoader();

    // Turns the class name into its resource path, e.g. a.b.C becomes a/b/C.class, then asks the
    // class's own loader for every copy.
    String classFile = someClass.getName().replaceAll( "\\.", "/" ) + ".class";
    try
      {
      Enumeration<URL> urlEnumeration = loader.getResources( classFile );

      while( urlEnumeration.hasMoreElements() )
        {
        URL url = urlEnumeration.nextElement();

        // Classes loaded from directories give file: URLs and are skipped; only the first jar: URL
        // is used.
        if( !"jar".equals( url.getProtocol() ) )
          continue;

        // A jar URL path looks like file:/opt/x.jar!/a/b/C.class. Dropping the file: prefix,
        // URL-decoding it (e.g. %20 becomes a space) and cutting from '!' leaves /opt/x.jar.
        String path = url.getPath();
        if( path.startsWith( "file:" ) )
          path = path.substring( "file:".length() );
        path = URLDecoder.decode( path, "UTF-8" );
        return path.replaceAll( "!.*$", "" );
        }

      return null;
      }
    catch( IOException e )
      {
      throw new RuntimeException( e );
      }
    }

  private static ClassLoader getClassClassLoader()
    {
    return AgentUtil.class.getClassLoader();
    }

  /**
   * Installs a SecurityManager that logs the stack of each exit or halt request and permits every
   * check, including the exit itself. If a manager is already installed, it only logs a warning.
   */
  public static void logSystemExit()
    {
    if( System.getSecurityManager() != null )
      {
      LOG.warn( "unable to log exit calls, security manager already configured" );
      return;
      }

    LOG.info( "registering System.exit() logging SecurityManager" );

    securityManager = new SecurityManager()
      {
      @Override
      public void checkExit( int status )
        {
        try
          {
          StackTraceElement[] trace = Thread.currentThread().getStackTrace();

          // Starting at index 2 skips the getStackTrace and checkExit frames; Math.min keeps the
          // start index inside a short trace.
          int idx = Math.min( 2, trace.length - 1 );

          for( int i = idx; i < trace.length; i++ )
            LOG.info( "system exit/halt called: {}", trace[ i ] );
          }
        catch( Throwable throwable )
          {
          // Logging errors are caught here, since anything thrown from checkExit would propagate
          // into the exit call.
          System.err.println( "exit or halt called, throwable thrown: " + throwable.getMessage() );
          }

        System.err.flush();
        System.out.flush();
        }

      @Override
      public void checkPermission( Permission perm )
        {
        }

      @Override
      public void checkPermission( Permission perm, Object context )
        {
        }
      };

    System.setSecurityManager( securityManager );
    }

  /**
   * Scans from the outermost frame inward for ClassLoader.loadClass and returns the frame just
   * outside it, which is the code that triggered the load. Returns "[not found]" when no such
   * frame exists.
   */
  public static String findLoaderTrace()
    {
    StackTraceElement[] trace = Thread.currentThread().getStackTrace();

    for( int i = trace.length - 1; i >= 0; i-- )
      {
      StackTraceElement element = trace[ i ];

      boolean isLoader = element.getClassName().equals( "java.lang.ClassLoader" );
      boolean loadClass = element.getMethodName().equals( "loadClass" );

      if( isLoader && loadClass )
        return trace[ i + 1 ].toString();
      }

    return "[not found]";
    }

  public static void logCurrentTrace( DrivenLogger log, String message )
    {
    StackTraceElement[] trace = Thread.currentThread().getStackTrace();

    // Starting at index 3 skips getStackTrace, this method and its immediate caller.
    int idx = Math.min( 3, trace.length - 1 );

    for( int i = idx; i < trace.length; i++ )
      log.info( "{} trace: {}", message, trace[ i ] );
    }

  /**
   * Synchronized, so concurrent callers run the drain and the flush one at a time.
   */
  public static synchronized void waitForCompletion()
    {
    waitForAllFlowsCompletion();

    flushDocumentService();
    }

  /**
   * Calls DrivenDocumentService.blockTillFlushEmpty by reflection with 1000 and 60000, so the
   * agent needs no compile-time link to the plugin. Any failure, including the class being absent,
   * ends in a debug message.
   */
  public static void flushDocumentService()
    {
    Object[] args = new Object[]{ 1000, 60000 };
    Class[] classes = new Class[]{ int.class, long.class };

    Boolean isEmpty;

    try
      {
      isEmpty = (Boolean) ReflectUtil.invokeStaticMethod( "driven.management.rest.DrivenDocumentService", "blockTillFlushEmpty", args, classes );
      }
    catch( Throwable throwable ) // if classes are not on the CLASSPATH
      {
      LOG.debug( "unable to load and invoke flush on DocumentService" );
      return;
      }

    LOG.debug( "flushed document service success: {}", isEmpty );
    }

  /**
   * Loops until the queue is empty, calling complete on each polled flow, which blocks until that
   * flow finishes. The one-second poll timeout keeps the loop moving when a listener removes the
   * last flow between isEmpty and poll. Interrupts and flow failures are ignored or logged so the
   * drain continues.
   */
  public static void waitForAllFlowsCompletion()
    {
    boolean isExecuting = Boolean.getBoolean( "cascading.jvm.shutdown.executing" );

    LOG.debug( "waiting for completion with queue size: {}, in shutdown: {}", flows.size(), isExecuting );

    while( !flows.isEmpty() )
      {
      Flow flow = null;

      try
        {
        flow = flows.poll( 1, TimeUnit.SECONDS );
        }
      catch( InterruptedException exception )
        {
        // ignore
        }

      if( flow == null )
        continue;

      try
        {
        flow.complete();
        LOG.debug( "flow completed: {}, in shutdown: {}", flow.getName(), isExecuting );
        }
      catch( Throwable throwable )
        {
        // nothing we can do
        LOG.debug( "flow: {}, failed with message: {}", flow.getName(), throwable.getMessage() );
        }
      }

    LOG.debug( "completed all flows, in shutdown: {}", isExecuting );
    }

  /**
   * Registers the drain as a Cascading shutdown hook with FIRST priority, at most once. Unlike
   * waitForCompletion, the hook does not flush the document service.
   */
  public static void installCompletionShutdownHook()
    {
    if( hook != null ) // only need the first one
      return;

    LOG.debug( "installing completion shutdown hook" );

    hook = new ShutdownUtil.Hook()
      {
      @Override
      public Priority priority()
        {
        return Priority.FIRST;
        }

      @Override
      public void execute()
        {
        waitForAllFlowsCompletion();
        }
      };

    ShutdownUtil.addHook( hook );
    }

  /**
   * Queues the flow and attaches a listener that removes it on stopping or completion, which is
   * what lets the drain loop end. onThrowable returns false, so this listener does not mark the
   * throwable as handled.
   */
  public static void addFlowListener( final DrivenLogger log, Flow flow )
    {
    flows.add( flow );

    flow.addListener( new FlowListener()
    {
    @Override
    public void onStarting( Flow flow )
      {
      log.debug( "listener onStarting: {}", flow.getName() );
      }

    @Override
    public void onStopping( Flow flow )
      {
      log.debug( "listener onStopping: {}", flow.getName() );

      AgentUtil.flows.remove( flow );
      }

    @Override
    public void onCompleted( Flow flow )
      {
      log.debug( "listener onCompleted: {}", flow.getName() );

      AgentUtil.flows.remove( flow );
      }

    @Override
    public boolean onThrowable( Flow flow, Throwable throwable )
      {
      if( throwable == null )
        log.debug( "listener onThrowable: {} ", flow.getName() );
      else
        log.debug( "listener onThrowable: {} : {}", flow.getName(), throwable.getMessage() );

      return false;
      }
    } );
    }

  /**
   * Called by the instrumented snippets. The debug check comes first, so no stack is captured when
   * debug is off. Index 3 is the caller of the method the snippet sits in, after getStackTrace,
   * logCall and that method itself.
   */
  public static void logCall( Object object, String message )
    {
    if( !LOG.isDebugEnabled() )
      return;

    StackTraceElement[] trace = Thread.currentThread().getStackTrace();

    int idx = Math.min( trace.length - 1, 3 );

    StackTraceElement element = trace[ idx ];

    if( object == null )
      LOG.debug( "message: {}, at: {}", message, element );
    else
      LOG.debug( "target: {}, message: {}, at: {}", object, message, element );
    }
  }
