package driven.management.cascading2.json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import cascading.flow.hadoop.HadoopFlow;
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

  @Test
  public void stepStatsOfARunFlow() throws Exception
    {
    Path input = folder.newFile( "input.txt" ).toPath();
    Files.write( input, "a b\nc\n".getBytes( StandardCharsets.UTF_8 ) );

    Properties properties = new Properties();
    properties.setProperty( "cascading.management.document.service.disabled", "true" );
    HadoopFlow flow = Cascading2Example.createFlow( properties, input, folder.getRoot().toPath().resolve( "output.txt" ) );
    flow.complete();

    Cascading2JsonSerialization serialization = new Cascading2JsonSerialization( new ProtocolConfigProvider(), false );
    String json = serialization.write( flow.getFlowSteps().get( 0 ).getFlowStepStats() );
    Map<String, Object> document = serialization.read( json );

    assertEquals( "Stats", serialization.getDocumentType( flow.getFlowStats() ) );
    assertEquals( "step", document.get( "type" ) );
    assertEquals( "SUCCESSFUL", document.get( "status" ) );
    // the slices' counters summed: two lines read by the mappers, three words by the reducer
    assertEquals( 5, document.get( "tuplesRead" ) );
    assertEquals( 2, document.get( "stepTuplesRead" ) );
    assertEquals( 2, document.get( "countMappers" ) );
    assertEquals( 1, document.get( "countReducers" ) );
    }
  }
