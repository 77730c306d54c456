/*
 * Runs two small Cascading 3 flows and adds both flows' stats to one AppStats. It then writes the
 * aggregate and derived metrics into a single JSON object to check the sums. Each input has two
 * lines and five words, so every count asserted is twice that of a single flow.
 */
package driven.management.cascading3.state;

import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import cascading.flow.BaseFlow;
import driven.fasterxml.jackson.core.JsonFactory;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.example.Cascading3Example;

import static org.junit.Assert.assertEquals;

public class AppStatsTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private BaseFlow<Properties> runFlow( String name ) throws Exception
    {
    Properties properties = new Properties();
    properties.setProperty( "cascading.management.document.service.disabled", "true" );
    java.nio.file.Path input = folder.newFile( name ).toPath();
    java.nio.file.Files.write( input, "a b\nc d e\n".getBytes( "UTF-8" ) );
    // The output path comes from the input name, so the two runs write to one.out and two.out and
    // do not clash.
    BaseFlow<Properties> flow = Cascading3Example.createFlow( properties, input, Paths.get( input + ".out" ) );
    flow.complete();
    return flow;
    }

  @Test
  public void countersAndDerivedMetricsAreSummedOverTheFlows() throws Exception
    {
    AppStats appStats = new AppStats( "app", "app", null );
    appStats.addFlowStats( runFlow( "one" ).getFlowStats() );
    appStats.addFlowStats( runFlow( "two" ).getFlowStats() );

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    JsonGenerator generator = new JsonFactory().createGenerator( bytes );
    // Both metric writers add fields to this one open object, so they must run between
    // writeStartObject and writeEndObject.
    generator.writeStartObject();
    appStats.getAggregateMetrics().writeAliasedMetrics( generator );
    appStats.getDerivedMetrics().write( generator );
    generator.writeEndObject();
    generator.close();
    Map<String, Object> written = new ObjectMapper().readValue( bytes.toByteArray(), Map.class );

    // per flow: two lines read by the mappers, five words by the reducer
    assertEquals( 14, written.get( "tuplesRead" ) );
    assertEquals( 2, written.get( "countFlows" ) );
    // Each flow has two nodes and three slices, two of them mappers, giving 4, 6 and 4 across both
    // flows.
    assertEquals( 4, written.get( "countNodes" ) );
    assertEquals( 6, written.get( "countSlices" ) );
    assertEquals( 4, written.get( "countMappers" ) );
    }
  }
