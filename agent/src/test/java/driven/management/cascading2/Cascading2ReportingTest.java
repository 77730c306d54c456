/*
 * Each test runs the example in a separate run through ExampleRun and, except the last, checks
 * through assertReported what the upload server stored: one Info and one SUCCESSFUL Stats document
 * for each of app, flow and step, two nodes, three slices, and each task's read count. The runs
 * differ in the buffer used, the disk ring buffer unless the memory buffer is enabled, and in
 * whether the server first turns uploads away as busy. The last test points at an unreachable port
 * and expects the app to finish anyway.
 */
package driven.management.cascading2;

import java.io.File;
import java.util.List;
import java.util.Map;

import driven.test.ExampleRun;
import driven.test.UploadServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.example.Cascading2Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Cascading 2 example, with the plug-in found through its cascading-service.properties,
 * reports its app, flow, step, node and slice documents to the upload server.
 */
public class Cascading2ReportingTest
  {
  private static final String EXAMPLE = "standin.example.Cascading2Example";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Rule
  public UploadServerRule upload = new UploadServerRule();

  private void assertReported( ExampleRun run ) throws Exception
    {
    assertEquals( run.output, 0, run.exitCode );

    for( String type : new String[]{"app", "flow", "step"} )
      {
      assertEquals( type, 1, ExampleRun.stored( upload.store(), "Info", type ).size() );
      List<Map<String, Object>> stats = ExampleRun.stored( upload.store(), "Stats", type );
      assertEquals( type, 1, stats.size() );
      assertEquals( type, "SUCCESSFUL", stats.get( 0 ).get( "status" ) );
      }

    // Two nodes and three slices: two mappers and one reducer.
    assertEquals( 2, ExampleRun.stored( upload.store(), "Info", "node" ).size() );
    assertEquals( 3, ExampleRun.stored( upload.store(), "Info", "slice" ).size() );
    assertEquals( 3, ExampleRun.stored( upload.store(), "Stats", "slice" ).size() );

    // the default input's three lines: the first mapper reads lines 0 and 2, the second line 1,
    // the reducer every word
    Map<String, Map<String, Object>> stats = ExampleRun.stored( upload.store(), "Stats" );
    // Each task id is added to the example's job id to key its slice Stats; the first two are
    // mappers, so i < 2 expects MAPPER.
    String[] tasks = {"m_000000", "m_000001", "r_000000"};
    // The mappers read 2 + 1 = 3 input lines, and the reducer reads all 11 words.
    int[] tuplesRead = {2, 1, 11};
    for( int i = 0; i < tasks.length; i++ )
      {
      Map<String, Object> slice = stats.get( Cascading2Example.JOB_ID + "_" + tasks[ i ] );
      assertEquals( tasks[ i ], i < 2 ? "MAPPER" : "REDUCER", slice.get( "kind" ) );
      assertEquals( tasks[ i ], "SUCCESSFUL", slice.get( "status" ) );
      assertEquals( tasks[ i ], tuplesRead[ i ], ( (Number) slice.get( "tuplesRead" ) ).intValue() );
      // Each task is reported with exactly one attempt, even in the busy-server run.
      assertEquals( tasks[ i ], 1, ( (List) slice.get( "attempts" ) ).size() );
      }
    }

  @Test
  public void reportsThroughTheDiskRingBuffer() throws Exception
    {
    assertReported( ExampleRun.run( folder.getRoot(), EXAMPLE, upload.hosts(), ExampleRun.KEEP_FLUSHING ) );
    }

  @Test
  public void reportsThroughTheMemoryBuffer() throws Exception
    {
    assertReported( ExampleRun.run( folder.getRoot(), EXAMPLE, upload.hosts(), ExampleRun.KEEP_FLUSHING, "-Ddriven.management.document.service.buffer.memory.enabled=true" ) );
    }

  @Test
  public void retriesWhileTheServerIsBusy() throws Exception
    {
    // The upload server answers its first two uploads as busy, so the agent has to retry for the
    // checks to pass.
    upload.server().setBusyUploads( 2 );

    assertReported( ExampleRun.run( folder.getRoot(), EXAMPLE, upload.hosts(), ExampleRun.KEEP_FLUSHING ) );
    }

  @Test
  public void unreachableServerIsReportedAndTheAppFinishes() throws Exception
    {
    // Port 1 on localhost is expected to have no server, and the agent gives up after the server
    // has been unreachable for 1000 ms.
    ExampleRun run = ExampleRun.run( folder.getRoot(), EXAMPLE,
      "-Ddriven.management.document.service.hosts=http://localhost:1",
      "-Ddriven.management.document.service.max.server.unreachable.millis=1000" );

    assertEquals( run.output, 0, run.exitCode );
    assertTrue( run.output, run.output.contains( "network errors prevented data" ) );
    assertTrue( new File( folder.getRoot(), "wordcount-output.txt" ).exists() );
    // Nothing may reach the upload server held by the rule.
    assertTrue( ExampleRun.stored( upload.store(), "Info" ).isEmpty() );
    }
  }
