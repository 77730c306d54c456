/*
 * Before each test, a metastore process is started on a free port with its own hive-site.xml, and
 * a client hive-site.xml pointing at it is written for the runs. runQueries then starts the Hive
 * CLI with the agent attached, running one script of five statements, and the tests read the
 * flows, nodes and stats the agent sent back from the upload server's store. The Tez test rewrites
 * the client site before its run, which is why the site text is kept in a field between setup and
 * test. The metastore process is destroyed after each test.
 */
package driven.agent.flow.hive;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import driven.test.ExampleRun;
import driven.test.UploadServerRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The agent on a real Hive 1.2.1 CLI, with the metastore stand-in and jobs run in-process: each
 * query becomes a model flow reported to the upload server.
 */
public class HiveIT
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Process metastore;
  @Rule
  public UploadServerRule upload = new UploadServerRule();
  private File clientConf;
  private String clientSite;

  /**
   * The classpath for one module: its jar under ../stubs/<name>/target, then the list the build
   * wrote to classpath.txt beside it, trimmed of its trailing newline. The path is relative to the
   * working directory.
   */
  private static String module( String name ) throws Exception
    {
    File target = new File( "../stubs/" + name + "/target" );
    String classpath = new String( Files.readAllBytes( new File( target, "classpath.txt" ).toPath() ), StandardCharsets.UTF_8 ).trim();

    return new File( target, "stubs-" + name + "-2.2.6.jar" ).getAbsolutePath() + File.pathSeparator + classpath;
    }

  /**
   * properties must come as name, value pairs: site("a", "1") gives one property element inside a
   * configuration element.
   */
  private static String site( String... properties )
    {
    StringBuilder site = new StringBuilder( "<configuration>\n" );

    for( int i = 0; i < properties.length; i += 2 )
      site.append( "<property><name>" ).append( properties[ i ] ).append( "</name><value>" ).append( properties[ i + 1 ] ).append( "</value></property>\n" );

    return site.append( "</configuration>\n" ).toString();
    }

  @Before
  public void startMetastore() throws Exception
    {
    File root = folder.getRoot();
    String warehouse = new File( root, "warehouse" ).toURI().toString();
    int port;
    // Port 0 lets the system pick a free port; the socket is closed at once so the metastore can
    // bind that same port.
    try( ServerSocket socket = new ServerSocket( 0 ) )
      {
      port = socket.getLocalPort();
      }

    File metastoreConf = folder.newFolder( "metastore-conf" );
    // The metastore keeps an embedded Derby database in the temporary folder, creates its schema
    // itself and puts the warehouse on the local file system.
    Files.write( new File( metastoreConf, "hive-site.xml" ).toPath(), site(
      "javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + new File( root, "metastore_db" ) + ";create=true",
      "datanucleus.schema.autoCreateAll", "true",
      "hive.metastore.schema.verification", "false",
      "hive.metastore.warehouse.dir", warehouse,
      "hive.metastore.expression.proxy", "standin.hive.NoPartitionExpressionProxy",
      "fs.defaultFS", "file:///" ).getBytes( StandardCharsets.UTF_8 ) );

    String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
    // The conf folder comes first on the classpath so its hive-site.xml is the one found; the java
    // binary is the one this test JVM runs on.
    metastore = new ProcessBuilder( java, "-cp", metastoreConf + File.pathSeparator + module( "hive-metastore" ), "standin.hive.MetastoreServer", Integer.toString( port ) )
      .directory( root ).redirectErrorStream( true ).start();
    BufferedReader output = new BufferedReader( new InputStreamReader( metastore.getInputStream(), StandardCharsets.UTF_8 ) );
    // Setup waits for the "listening on port" line so the client doesn't start before the server
    // is ready; if the process ends first, readLine gives null and the loop stops.
    for( String line = output.readLine(); line != null && !line.startsWith( "listening on port" ); line = output.readLine() )
      ;
    // keep the metastore's output from filling its pipe
    Thread drain = new Thread( () -> {
      try
        {
        while( output.readLine() != null )
          ;
        }
      catch( Exception exception )
        {
        // the metastore stopped
        }
    } );
    // As a daemon, the drain thread never keeps the test JVM alive.
    drain.setDaemon( true );
    drain.start();

    clientConf = folder.newFolder( "client-conf" );
    // The client points at the metastore's port, keeps every scratch and temporary directory
    // inside the temporary folder, turns off stats gathering and automatic local mode, and sets
    // the MapReduce framework to inprocess.
    clientSite = site(
      "hive.metastore.uris", "thrift://localhost:" + port,
      "fs.defaultFS", "file:///",
      "hive.metastore.warehouse.dir", warehouse,
      "hive.exec.scratchdir", new File( root, "scratch" ).getPath(),
      "hive.exec.local.scratchdir", new File( root, "local-scratch" ).getPath(),
      "hive.downloaded.resources.dir", new File( root, "resources" ).getPath(),
      "hive.querylog.location", new File( root, "querylog" ).getPath(),
      "hadoop.tmp.dir", new File( root, "hadoop" ).getPath(),
      "mapreduce.jobtracker.staging.root.dir", new File( root, "staging" ).getPath(),
      "hive.stats.autogather", "false",
      "hive.exec.mode.local.auto", "false",
      "mapreduce.framework.name", "inprocess" );
    Files.write( new File( clientConf, "hive-site.xml" ).toPath(), clientSite.getBytes( StandardCharsets.UTF_8 ) );

    }

  @After
  public void stopMetastore()
    {
    metastore.destroy();
    }

  private ExampleRun runQueries( String... jvmArguments ) throws Exception
    {
    // JVM arguments go before the -javaagent flag, the classpath and the main class.
    List<String> arguments = new ArrayList<String>( java.util.Arrays.asList( jvmArguments ) );
    // Two agent options split by a semicolon; capturing explain plans is what fills
    // statement_plans, which the tests check.
    arguments.add( "-javaagent:" + ExampleRun.agentJar() + "=uoWCaptureExplainPlans=true;drivenHosts=http://localhost:" + upload.server().getPort() );
    // One -e script of five statements; each one is expected to become one flow.
    arguments.addAll( java.util.Arrays.asList( "-cp", clientConf + File.pathSeparator + module( "hive-client" ),
      "org.apache.hadoop.hive.cli.CliDriver", "-e",
      "CREATE TABLE t (a INT, b STRING); INSERT INTO TABLE t VALUES (1,'x'),(2,'x'),(3,'y'); SELECT b, count(*) FROM t GROUP BY b;"
        + " CREATE DATABASE sales; CREATE TABLE sales.u (a INT);" ) );

    return ExampleRun.java( folder.getRoot(), arguments.toArray( new String[ 0 ] ) );
    }

  private List<String> nodeNames() throws Exception
    {
    List<String> nodes = new ArrayList<String>();
    // String.valueOf turns a node with no name into the text "null" rather than failing.
    for( Map<String, Object> node : ExampleRun.stored( upload.store(), "Info", "node" ) )
      nodes.add( String.valueOf( node.get( "name" ) ) );
    return nodes;
    }

  @Test
  public void eachQueryIsReportedAsAModelFlow() throws Exception
    {
    ExampleRun run = runQueries();

    assertEquals( run.output, 0, run.exitCode );
    // "x\t2" is the group-by row for b = 'x', which was inserted twice.
    assertTrue( run.output, run.output.contains( "x\t2" ) );

    List<Map<String, Object>> flows = ExampleRun.stored( upload.store(), "Info", "flow" );
    assertEquals( flows.toString(), 5, flows.size() );

    List<String> statements = new ArrayList<String>();
    for( Map<String, Object> flow : flows )
      {
      // the plans were asked for
      assertTrue( flow.toString(), ( (Map) flow.get( "flowDescriptor" ) ).get( "statement_plans" ) != null );
      // The first statement of each flow, trimmed, since the script has a space after some
      // semicolons.
      statements.add( String.valueOf( ( (List) ( (Map) flow.get( "flowDescriptor" ) ).get( "statements" ) ).get( 0 ) ).trim() );
      // a database is no table, so no tap
      if( statements.get( statements.size() - 1 ).startsWith( "CREATE DATABASE" ) )
        continue;
      // A copy, so the sinks can be added without changing the stored document's own list.
      List<Map> taps = new ArrayList<Map>( (List) flow.get( "sources" ) );
      taps.addAll( (List) flow.get( "sinks" ) );
      // the tables are taps; a plain select writes to stdout
      assertTrue( taps.toString(), taps.stream().anyMatch( tap -> "driven.agent.tap.hive.HiveTable".equals( tap.get( "tapType" ) ) ) );
      }
    // the inserted values are masked
    assertTrue( statements.toString(), statements.contains( "INSERT INTO TABLE t VALUES (?,?),(?,?),(?,?)" ) );
    // a table made in another database lies in that database's directory
    assertTrue( flows.toString(), flows.stream().anyMatch( flow -> ( (List<Map>) flow.get( "sinks" ) ).stream().anyMatch( tap -> String.valueOf( tap.get( "uri" ) ).endsWith( "/sales.db/u" ) ) ) );

    List<String> nodes = nodeNames();
    // On MapReduce, node names end in -mapper or -reducer.
    assertTrue( nodes.toString(), nodes.stream().anyMatch( name -> name.endsWith( "-mapper" ) ) );
    assertTrue( nodes.toString(), nodes.stream().anyMatch( name -> name.endsWith( "-reducer" ) ) );

    // Every flow Stats document must report SUCCESSFUL.
    for( Map<String, Object> stats : ExampleRun.stored( upload.store(), "Stats", "flow" ) )
      assertEquals( "SUCCESSFUL", stats.get( "status" ) );
    }
  
  /**
   * Tez runs in-process when the JVM's system class loader is a URLClassLoader, as on Java 8.
   */
  @Test
  public void onTezTheNodesAreTheVertices() throws Exception
    {
    // Cuts the closing tag from the current site and the opening tag from the new one, so the two
    // join into a single configuration element with the Tez properties last.
    clientSite = clientSite.replace( "</configuration>", "" ) + site(
      "hive.execution.engine", "tez",
      "tez.local.mode", "true",
      "tez.ignore.lib.uris", "true",
      "hive.user.install.directory", new File( folder.getRoot(), "install" ).toURI().toString(),
      "tez.staging-dir", new File( folder.getRoot(), "tez-staging" ).getPath() ).replace( "<configuration>\n", "" );
    Files.write( new File( clientConf, "hive-site.xml" ).toPath(), clientSite.getBytes( StandardCharsets.UTF_8 ) );

    // A replacement system class loader, plus --add-opens to allow reflective access to java.net
    // from the unnamed module.
    ExampleRun run = runQueries( "-Djava.system.class.loader=standin.hive.SystemClassLoader", "--add-opens", "java.base/java.net=ALL-UNNAMED" );

    assertEquals( run.output, 0, run.exitCode );
    assertTrue( run.output, run.output.contains( "x\t2" ) );
    assertEquals( 5, ExampleRun.stored( upload.store(), "Info", "flow" ).size() );
    // On Tez, the vertices "Map 1" and "Reducer 2" are reported as nodes.
    assertTrue( nodeNames().toString(), nodeNames().containsAll( java.util.Arrays.asList( "Map 1", "Reducer 2" ) ) );
    }
  }
