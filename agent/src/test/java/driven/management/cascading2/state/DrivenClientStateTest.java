/*
 * Checks two parts of DrivenClientState: which property name sets the completion timeout, and that
 * the app stats for a finished flow hold only that app's flows. The timeout test sets properties
 * on one instance and reads the private timeout field by reflection from another. Its assertions
 * therefore hold only if the value is shared by every instance.
 */
package driven.management.cascading2.state;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import cascading.flow.hadoop.HadoopFlow;
import driven.common.util.ReflectUtil;
import driven.management.file.FileDocumentService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.example.Cascading2Example;

import static org.junit.Assert.assertEquals;

public class DrivenClientStateTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Takes alternating keys and values, so the argument count must be even.
   */
  private int timeoutAfter( String... keysAndValues )
    {
    Properties properties = new Properties();
    for( int i = 0; i < keysAndValues.length; i += 2 )
      properties.setProperty( keysAndValues[ i ], keysAndValues[ i + 1 ] );

    new DrivenClientState().setProperties( properties );

    return ReflectUtil.<Integer>returnInstanceFieldIfExists( new DrivenClientState(), "timeout" );
    }

  @Test
  public void completionTimeoutIsReadUnderBothNames()
    {
    assertEquals( 1200, timeoutAfter( "driven.stats.completion.timeout", "1200" ) );
    // With both names set, the longer management-state name wins: 2400, not 1200.
    assertEquals( 2400, timeoutAfter( "driven.stats.completion.timeout", "1200", "driven.management.state.service.appstats.completion.timeout", "2400" ) );
    }

  @Test
  public void eachAppSumsOnlyItsOwnFinishedFlows() throws Exception
    {
    Path input = folder.newFile( "input.txt" ).toPath();
    Files.write( input, "a b\nc\n".getBytes( StandardCharsets.UTF_8 ) );

    for( String appId : new String[]{"first-app", "second-app"} )
      {
      Properties properties = new Properties();
      FileDocumentService.configure( properties, folder.getRoot().getPath() );
      // Each app writes documents to the temp folder under its own cascading.app.id and to its own
      // output path, so the two runs share only the input.
      properties.setProperty( "cascading.app.id", appId );
      HadoopFlow flow = Cascading2Example.createFlow( properties, input, folder.getRoot().toPath().resolve( appId ) );
      // If the second app's stats also counted the first app's flow, its mapper total would be 4
      // rather than 2.
      flow.complete();

      // one flow of two mappers
      assertEquals( Long.valueOf( 2 ), DrivenClientState.getOrCreateAppStats( flow.getFlowStats(), null ).getFinishedFlowStats().countMappers );
      }
    }
  }
