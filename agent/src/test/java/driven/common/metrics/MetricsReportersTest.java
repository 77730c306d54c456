/*
 * Each test adds a count to a plug-in counter, or runs an app, and then looks for that count at
 * one reporter: Elasticsearch through an ElasticsearchServer fed by a lingering example run, JMX
 * through the platform MBean server, the console through a captured PrintStream, and Graphite
 * through a GraphiteListener. Each test uses its own counter name, so counts from one test don't
 * match in another. The JMX reporter is started and stopped around its test, while the console and
 * Graphite reporters report once, on demand.
 */
package driven.common.metrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import driven.metrics.ConsoleReporter;
import driven.metrics.graphite.GraphiteReporter;
import driven.test.ExampleRun;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.server.ElasticsearchServer;
import standin.server.GraphiteListener;
import standin.server.UploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's own metrics reach each reporter.
 */
public class MetricsReportersTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void elasticsearchReceivesThePluginsMetricsWhenEnabled() throws Exception
    {
    File store = folder.newFolder( "store" );
    // Port 0 lets each server pick a free port; the upload server writes to the store folder that
    // is read below.
    UploadServer upload = new UploadServer( 0, store );
    ElasticsearchServer elasticsearch = new ElasticsearchServer( 0 );
    upload.start();
    elasticsearch.start();

    try
      {
      // the reporter reports every ten seconds, so the app stays a little longer
      ExampleRun run = ExampleRun.run( folder.getRoot(), "driven.test.LingeringApp standin.example.Cascading3Example 14000",
        ExampleRun.hosts( upload ), ExampleRun.KEEP_FLUSHING,
        "-Ddriven.management.document.service.metrics.reporter.es.enable=true",
        "-Ddriven.management.document.service.metrics.reporter.es.hosts=localhost:" + elasticsearch.getPort() );
      assertEquals( run.output, 0, run.exitCode );

      // The total of Info and Stats documents the upload server stored.
      int stored = ExampleRun.stored( store, "Info" ).size() + ExampleRun.stored( store, "Stats" ).size();
      // If no put-succeeded metric arrives, -1 stays and the assertion fails.
      long putCount = -1;

      for( Map<String, Object> document : elasticsearch.getDocuments() )
        {
        String name = String.valueOf( document.get( "name" ) );

        // Matches the plug-in's put-succeeded counter by its name's prefix and suffix; if it was
        // reported more than once, the last document read wins.
        if( name.startsWith( "driven.metrics.plugin." ) && name.endsWith( ".document.service.put.succeeded" ) )
          putCount = ( (Number) document.get( "count" ) ).longValue();
        }

      // items put under one key may be sent once, so at least every stored document was put
      assertTrue( elasticsearch.getDocuments().toString(), putCount >= stored );
      }
    finally
      {
      upload.stop();
      elasticsearch.stop();
      }
    }

  @Test
  public void jmxShowsTheRegistryAsMBeans() throws Exception
    {
    Metrics.getPluginCounter( "test.jmx" ).inc( 3 );
    // startReporter returns true once the JMX reporter is running.
    assertTrue( MetricsReporters.startReporter( ReporterService.jmx ) );

    try
      {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      // The pattern matches any metric name ending in test.jmx, and exactly one must match.
      Set<ObjectName> names = server.queryNames( new ObjectName( "metrics:name=*test.jmx" ), null );
      assertEquals( 1, names.size() );
      // The Count attribute holds the 3 added above.
      assertEquals( 3L, server.getAttribute( names.iterator().next(), "Count" ) );
      }
    finally
      {
      MetricsReporters.stopReporter( ReporterService.jmx );
      }
    }

  @Test
  public void consolePrintsTheRegistry() throws Exception
    {
    Metrics.getPluginCounter( "test.console" ).inc( 4 );
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // The reporter prints to the captured stream; report() prints once, in this thread.
    ConsoleReporter reporter = MetricsReporters.createConsoleReporter().outputTo( new PrintStream( bytes, true ) ).build();
    reporter.report();

    String printed = bytes.toString();
    assertTrue( printed, printed.contains( "test.console" ) );
    // The counter shows as "count = 4".
    assertTrue( printed, printed.contains( "count = 4" ) );
    }

  @Test
  public void graphiteReceivesTheRegistry() throws Exception
    {
    Metrics.getPluginCounter( "test.graphite" ).inc( 5 );
    GraphiteListener listener = new GraphiteListener( 0 );

    try
      {
      // The "test" prefix comes before the plug-in's own name prefix in each line sent.
      GraphiteReporter reporter = MetricsReporters.createGraphiteReporter( "localhost", listener.getPort(), "test" );
      reporter.report();

      // Lines arrive over a socket, so the test polls for up to five seconds, every 50 ms.
      long deadline = System.currentTimeMillis() + 5000;
      boolean received = false;
      while( !received && System.currentTimeMillis() < deadline )
        {
        for( String line : listener.getLines() )
          received |= line.startsWith( "test.driven.metrics.plugin." ) && line.contains( "test.graphite.count 5 " );
        Thread.sleep( 50 );
        }

      assertTrue( listener.getLines().toString(), received );
      }
    finally
      {
      listener.stop();
      }
    }
  }
