package driven.management.cascading3;

import java.io.File;
import java.util.List;
import java.util.Map;

import driven.test.ExampleRun;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.server.UploadServer;

import static org.junit.Assert.assertEquals;

/**
 * The Cascading 3 example reports its app, flow, step, node and slice documents and stats through
 * the Cascading 3 document service.
 */
public class Cascading3ReportingTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private UploadServer server;
  private File store;

  @Before
  public void startServer() throws Exception
    {
    store = folder.newFolder( "store" );
    server = new UploadServer( 0, store );
    server.start();
    }

  @After
  public void stopServer()
    {
    server.stop();
    }

  @Test
  public void reportsEveryProcessWithTheAppsAggregates() throws Exception
    {
    ExampleRun run = ExampleRun.run( folder.getRoot(), "standin.example.Cascading3Example", ExampleRun.hosts( server ), ExampleRun.KEEP_FLUSHING );
    assertEquals( run.output, 0, run.exitCode );

    int[] expected = {1, 1, 1, 2, 3};
    String[] types = {"app", "flow", "step", "node", "slice"};
    for( int i = 0; i < types.length; i++ )
      {
      assertEquals( types[ i ], expected[ i ], ExampleRun.stored( store, "Info", types[ i ] ).size() );
      assertEquals( types[ i ], expected[ i ], ExampleRun.stored( store, "Stats", types[ i ] ).size() );
      }

    long sliceTuplesRead = 0;
    for( Map<String, Object> slice : ExampleRun.stored( store, "Stats", "slice" ) )
      sliceTuplesRead += ( (Number) slice.get( "tuplesRead" ) ).longValue();

    List<Map<String, Object>> app = ExampleRun.stored( store, "Stats", "app" );
    assertEquals( "SUCCESSFUL", app.get( 0 ).get( "status" ) );
    assertEquals( sliceTuplesRead, ( (Number) app.get( 0 ).get( "tuplesRead" ) ).longValue() );
    assertEquals( 3, ( (Number) app.get( 0 ).get( "countSlices" ) ).intValue() );
    assertEquals( 1, ( (Number) app.get( 0 ).get( "countFlows" ) ).intValue() );
    }
  }
