package driven.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import driven.fasterxml.jackson.databind.ObjectMapper;
import standin.server.UploadServer;

/**
 * Runs an example application of the stubs module, or the agent, in its own JVM as the README
 * does, and reads what the upload server stored.
 */
public class ExampleRun
  {
  /**
   * No giving up at exit: a short app may end before its first upload, and the final flush to a
   * server never reached is otherwise skipped.
   */
  public static final String KEEP_FLUSHING = "-Ddriven.management.document.service.exit.server.always.unreachable=false";

  public final int exitCode;
  public final String output;

  private ExampleRun( int exitCode, String output )
    {
    this.exitCode = exitCode;
    this.output = output;
    }

  public static String hosts( UploadServer server )
    {
    return "-Ddriven.management.document.service.hosts=http://localhost:" + server.getPort();
    }

  /**
   * The host's classpath: the stubs jar and what it runs with.
   */
  public static String hostClasspath() throws Exception
    {
    // Relative to the working directory: tests run from the agent module, with the stubs module
    // built beside it.
    File stubs = new File( "../stubs/target" );
    String[] jars = stubs.list( ( dir, name ) -> name.startsWith( "stubs-" ) && name.endsWith( ".jar" ) );
    String host = new String( Files.readAllBytes( new File( stubs, "classpath.txt" ).toPath() ), StandardCharsets.UTF_8 ).trim();

    // The first stubs-*.jar found is taken; with none, jars[0] throws.
    return new File( stubs, jars[ 0 ] ).getAbsolutePath() + File.pathSeparator + host;
    }

  /**
   * The agent jar this module packaged.
   */
  public static String agentJar()
    {
    // The version is fixed in this name and must match the jar the build packaged.
    return new File( "target/agent-2.2.6.jar" ).getAbsolutePath();
    }

  /**
   * An example with the plug-in's classes beside the host's; the main class may be followed by its
   * arguments.
   */
  public static ExampleRun run( File directory, String mainClass, String... jvmArguments ) throws Exception
    {
    List<String> arguments = new ArrayList<String>( Arrays.asList( jvmArguments ) );
    arguments.add( "-cp" );
    // The plug-in's classes come ahead of the host's, so they win where both hold a class.
    arguments.add( new File( "target/classes" ).getAbsolutePath() + File.pathSeparator + new File( "target/test-classes" ).getAbsolutePath() + File.pathSeparator + hostClasspath() );
    // Split on spaces into the main class and its arguments, so no argument can contain a space.
    arguments.addAll( Arrays.asList( mainClass.split( " " ) ) );

    return java( directory, arguments.toArray( new String[ 0 ] ) );
    }

  /**
   * java with the given arguments, in the directory, which is also the user's home.
   */
  public static ExampleRun java( File directory, String... arguments ) throws Exception
    {
    List<String> command = new ArrayList<String>();
    command.add( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java" );
    // The home is the run's directory, so what the run writes under its home stays in the test
    // folder.
    command.add( "-Duser.home=" + directory.getAbsolutePath() );
    command.addAll( Arrays.asList( arguments ) );

    File log = new File( directory, "run.log" );
    // Output and errors go to run.log rather than a pipe, which, left unread, could fill and stall
    // the child.
    Process process = new ProcessBuilder( command ).directory( directory ).redirectErrorStream( true ).redirectOutput( log ).start();

    // After 180 s the run is killed and the test fails with what it logged.
    if( !process.waitFor( 180, TimeUnit.SECONDS ) )
      {
      process.destroyForcibly();
      throw new AssertionError( "did not finish: " + new String( Files.readAllBytes( log.toPath() ), StandardCharsets.UTF_8 ) );
      }

    return new ExampleRun( process.exitValue(), new String( Files.readAllBytes( log.toPath() ), StandardCharsets.UTF_8 ) );
    }

  /**
   * The documents of one type the upload server stored, by key.
   */
  public static Map<String, Map<String, Object>> stored( File store, String type ) throws Exception
    {
    Map<String, Map<String, Object>> documents = new HashMap<String, Map<String, Object>>();
    File[] files = new File( store, type ).listFiles();

    // A type with no folder gives an empty map.
    for( File file : files == null ? new File[ 0 ] : files )
      documents.put( file.getName().replace( ".json", "" ), new ObjectMapper().readValue( file, Map.class ) );

    return documents;
    }

  /**
   * The stored documents of one type whose "type" field is the given process type.
   */
  public static List<Map<String, Object>> stored( File store, String type, String processType ) throws Exception
    {
    List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();

    for( Map<String, Object> document : stored( store, type ).values() )
      {
      if( processType.equals( document.get( "type" ) ) )
        documents.add( document );
      }

    return documents;
    }
  }
