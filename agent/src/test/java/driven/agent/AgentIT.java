/*
 * Runs the packaged agent jar in separate runs through ExampleRun: once with -jar to check its
 * usage text and options template, otherwise as the -javaagent in front of the example apps. Each
 * reporting test points the agent's drivenHosts at the upload server held by the rule, then uses
 * assertReported to check what that server stored. Options reach the agent as the agent argument,
 * split by semicolons, or from a properties file named by a system property.
 */
package driven.agent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import driven.test.ExampleRun;
import driven.test.UploadServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The packaged agent jar: run as a jar, and as the -javaagent of the examples, whose own
 * properties name no plug-in.
 */
public class AgentIT
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Rule
  public UploadServerRule upload = new UploadServerRule();

  private ExampleRun runExample( String example, String agentArgument, String... jvmArguments ) throws Exception
    {
    // One slot for the -javaagent flag, one per JVM argument, and three for -cp, the classpath and
    // the main class; with two JVM arguments the array has 6 slots and the class sits at index 5.
    String[] arguments = new String[ jvmArguments.length + 4 ];
    // A null agent argument gives a bare -javaagent:<jar> with no '=' part.
    arguments[ 0 ] = "-javaagent:" + ExampleRun.agentJar() + ( agentArgument == null ? "" : "=" + agentArgument );
    System.arraycopy( jvmArguments, 0, arguments, 1, jvmArguments.length );
    arguments[ jvmArguments.length + 1 ] = "-cp";
    arguments[ jvmArguments.length + 2 ] = ExampleRun.hostClasspath();
    arguments[ jvmArguments.length + 3 ] = example;

    return ExampleRun.java( folder.getRoot(), arguments );
    }

  private void assertReported( ExampleRun run, int slices ) throws Exception
    {
    // The run's output is the assertion message, so a failing run shows what it printed.
    assertEquals( run.output, 0, run.exitCode );
    assertEquals( run.output, 1, ExampleRun.stored( upload.store(), "Stats", "app" ).size() );
    assertEquals( "SUCCESSFUL", ExampleRun.stored( upload.store(), "Stats", "app" ).get( 0 ).get( "status" ) );
    // slices is the expected number of slice Info documents; each example here passes 3.
    assertEquals( slices, ExampleRun.stored( upload.store(), "Info", "slice" ).size() );
    }

  @Test
  public void usageAndOptionsTemplate() throws Exception
    {
    ExampleRun usage = ExampleRun.java( folder.getRoot(), "-jar", ExampleRun.agentJar() );
    assertEquals( usage.output, 0, usage.exitCode );
    assertTrue( usage.output, usage.output.contains( "Driven Agent Version: 2.2.6" ) );

    // A lone "-" argument asks for the options template, which must list drivenHosts.
    ExampleRun template = ExampleRun.java( folder.getRoot(), "-jar", ExampleRun.agentJar(), "-" );
    assertTrue( template.output, template.output.contains( "drivenHosts=" ) );
    }

  @Test
  public void cascading3AppReportsThroughTheAgent() throws Exception
    {
    assertReported( runExample( "standin.example.Cascading3Example", "drivenHosts=http://localhost:" + upload.server().getPort() ), 3 );
    }

  @Test
  public void cascading2AppReportsThroughTheAgent() throws Exception
    {
    assertReported( runExample( "standin.example.Cascading2Example", "drivenHosts=http://localhost:" + upload.server().getPort() ), 3 );
    }

  @Test
  public void optionsFileIsHonoured() throws Exception
    {
    File options = new File( folder.getRoot(), "driven-agent.properties" );
    Files.write( options.toPath(), ( "drivenHosts=http://localhost:" + upload.server().getPort() + "\n" ).getBytes( StandardCharsets.UTF_8 ) );

    // With a null agent argument, the host can only come from the options file.
    assertReported( runExample( "standin.example.Cascading3Example", null, "-Ddriven.agent.options.file=" + options ), 3 );
    }

  @Test
  public void badOptionsAreReportedNotThrown() throws Exception
    {
    ExampleRun unknown = runExample( "standin.example.Cascading3Example", "noSuchOption=1;drivenHosts=http://localhost:" + upload.server().getPort() );
    assertEquals( unknown.output, 0, unknown.exitCode );
    // The unknown name is reported in lower case, "noSuchOption" as "nosuchoption", and the run
    // still exits 0.
    assertTrue( unknown.output, unknown.output.contains( "unknown option: nosuchoption" ) );

    // A non-numeric timeout disables the agent, yet the app must still run to the end and write
    // its output file.
    ExampleRun malformed = runExample( "standin.example.Cascading3Example", "drivenSocketTimeout=soon", upload.hosts() );
    assertEquals( malformed.output, 0, malformed.exitCode );
    assertTrue( malformed.output, malformed.output.contains( "agent disabled" ) );
    assertTrue( new File( folder.getRoot(), "wordcount-output.txt" ).exists() );
    }
  }
