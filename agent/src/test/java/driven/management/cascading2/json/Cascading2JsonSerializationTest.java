/*
 * Builds a small word-count Hadoop flow over a two-line input in a temporary folder and checks
 * what Cascading2JsonSerialization writes for its step stats. The first test runs the flow to
 * completion, serializes the first step's stats to JSON, reads them back as a map, and checks
 * type, status and counters. It then writes the same stats to a bare file name. The second test
 * never runs the flow: it marks the step pending and adds one started and one waiting slice by
 * hand, then checks the derived status and run time.
 */
package driven.management.cascading2.json;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import cascading.flow.hadoop.HadoopFlow;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;
import driven.management.protocol.ProtocolConfigProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.example.Cascading2Example;

import static org.junit.Assert.assertEquals;

public class Cascading2JsonSerializationTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private HadoopFlow createFlow() throws Exception
    {
    Path input = folder.newFile( "input.txt" ).toPath();
    // Two lines holding three words; the tuple counts asserted below come from this text.
    Files.write( input, "a b\nc\n".getBytes( StandardCharsets.UTF_8 ) );

    Properties properties = new Properties();
    // Disabling the document service keeps the flow from reporting anywhere while it runs.
    properties.setProperty( "cascading.management.document.service.disabled", "true" );
    return Cascading2Example.createFlow( properties, input, folder.getRoot().toPath().resolve( "output.txt" ) );
    }

  @Test
  public void stepStatsOfARunFlow() throws Exception
    {
    HadoopFlow flow = createFlow();
    flow.complete();

    Cascading2JsonSerialization serialization = new Cascading2JsonSerialization( new ProtocolConfigProvider(), false );
    String json = serialization.write( flow.getFlowSteps().get( 0 ).getFlowStepStats() );
    Map<String, Object> document = serialization.read( json );

    assertEquals( "Stats", serialization.getDocumentType( flow.getFlowStats() ) );
    assertEquals( "step", document.get( "type" ) );
    assertEquals( "SUCCESSFUL", document.get( "status" ) );
    // the slices' counters summed: two lines read by the mappers, three words by the reducer
    assertEquals( 5, document.get( "tuplesRead" ) );
    // 2 equals the two input lines alone, not the slice sum of 5 asserted above.
    assertEquals( 2, document.get( "stepTuplesRead" ) );
    assertEquals( 2, document.get( "countMappers" ) );
    assertEquals( 1, document.get( "countReducers" ) );

    // a file named without a directory goes to the working directory
    File bare = new File( "step-stats-" + flow.getID() + ".json" );
    try
      {
      // The flow ID in the name keeps the file unique, and the finally block deletes it so nothing
      // is left in the working directory.
      serialization.write( flow.getFlowSteps().get( 0 ).getFlowStepStats(), bare );
      assertEquals( "step", serialization.read( new String( Files.readAllBytes( bare.toPath() ), StandardCharsets.UTF_8 ) ).get( "type" ) );
      }
    finally
      {
      bare.delete();
      }
    }

  @Test
  public void aPendingStepWithAStartedSliceIsRunningSinceThatSlice() throws Exception
    {
    HadoopStepStats stepStats = (HadoopStepStats) createFlow().getFlowSteps().get( 0 ).getFlowStepStats();
    // The flow is never run, so the step's status can come only from the slices added next.
    stepStats.markPending();
    HadoopSliceStats started = new HadoopSliceStats( "started", stepStats.getJobID(), "task_m_000000", HadoopSliceStats.Kind.MAPPER );
    started.start();
    stepStats.addTaskStats( started );
    stepStats.addTaskStats( new HadoopSliceStats( "waiting", stepStats.getJobID(), "task_m_000001", HadoopSliceStats.Kind.MAPPER ) );

    Cascading2JsonSerialization serialization = new Cascading2JsonSerialization( new ProtocolConfigProvider(), false );
    Map<String, Object> document = serialization.read( serialization.write( stepStats ) );

    assertEquals( "RUNNING", document.get( "status" ) );
    // runTime must equal the start time of the one started slice; the waiting slice was never
    // started.
    assertEquals( started.getStartTime(), ( (Number) document.get( "runTime" ) ).longValue() );
    }
  }
