/*
 * Runs the Cascading 3 example in a separate JVM against a local upload server and counts what the
 * server stored. Each process type must appear as many times among the Info documents as among the
 * Stats documents. The app's Stats must also sum the slices' tuples read.
 */
package driven.management.cascading3;

import java.io.File;
import java.util.List;
import java.util.Map;

import driven.test.ExampleRun;
import driven.test.UploadServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * The Cascading 3 example reports its app, flow, step, node and slice documents and stats through
 * the Cascading 3 document service.
 */
public class Cascading3ReportingTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Rule
  public UploadServerRule upload = new UploadServerRule();

  @Test
  public void reportsEveryProcessWithTheAppsAggregates() throws Exception
    {
    // KEEP_FLUSHING makes the short run still flush its documents at exit; the exit code is
    // checked with the run's log as the failure message.
    ExampleRun run = ExampleRun.run( folder.getRoot(), "standin.example.Cascading3Example", upload.hosts(), ExampleRun.KEEP_FLUSHING );
    assertEquals( run.output, 0, run.exitCode );

    // Expected counts pair with the types by index: one app, one flow and one step, two nodes,
    // three slices.
    int[] expected = {1, 1, 1, 2, 3};
    String[] types = {"app", "flow", "step", "node", "slice"};
    for( int i = 0; i < types.length; i++ )
      {
      assertEquals( types[ i ], expected[ i ], ExampleRun.stored( upload.store(), "Info", types[ i ] ).size() );
      assertEquals( types[ i ], expected[ i ], ExampleRun.stored( upload.store(), "Stats", types[ i ] ).size() );
      }

    long sliceTuplesRead = 0;
    for( Map<String, Object> slice : ExampleRun.stored( upload.store(), "Stats", "slice" ) )
      sliceTuplesRead += ( (Number) slice.get( "tuplesRead" ) ).longValue();

    List<Map<String, Object>> app = ExampleRun.stored( upload.store(), "Stats", "app" );
    assertEquals( "SUCCESSFUL", app.get( 0 ).get( "status" ) );
    // The app's tuplesRead must equal the sum over the three stored slice documents.
    assertEquals( sliceTuplesRead, ( (Number) app.get( 0 ).get( "tuplesRead" ) ).longValue() );
    assertEquals( 3, ( (Number) app.get( 0 ).get( "countSlices" ) ).intValue() );
    assertEquals( 1, ( (Number) app.get( 0 ).get( "countFlows" ) ).intValue() );
    }
  }
