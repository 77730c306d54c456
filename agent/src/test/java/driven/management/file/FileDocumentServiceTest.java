/*
 * Runs the Cascading 2 and Cascading 3 examples with the file document service set to a temporary
 * root and checks the files it writes. It then checks lookups of keys that were never written. The
 * root field is set by configured, so written works only after configured has run.
 */
package driven.management.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import cascading.flow.Flow;
import driven.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.example.Cascading2Example;
import standin.example.Cascading3Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A flow run with the file service configured writes its documents as
 * <path>/<type>/<key>/<timestamp>.json.
 */
public class FileDocumentServiceTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File root;

  private Properties configured() throws Exception
    {
    root = folder.newFolder( "documents" );
    Properties properties = new Properties();
    FileDocumentService.configure( properties, root.getPath() );
    return properties;
    }

  private Path input() throws Exception
    {
    Path input = folder.newFile( "input.txt" ).toPath();
    Files.write( input, "a b\nc\n".getBytes( StandardCharsets.UTF_8 ) );
    return input;
    }

  /**
   * Walks every key directory under the type's directory and checks that each file is named by
   * digits followed by .json. It collects each document's type field into a set, so the same type
   * under several keys counts once.
   */
  private Set<String> written( String documentType ) throws Exception
    {
    Set<String> types = new HashSet<String>();
    for( File key : new File( root, documentType ).listFiles() )
      {
      for( File document : key.listFiles() )
        {
        assertTrue( document.getName().matches( "\\d+\\.json" ) );
        types.add( (String) new ObjectMapper().readValue( document, java.util.Map.class ).get( "type" ) );
        }
      }
    return types;
    }

  private void assertWritten( Flow flow ) throws Exception
    {
    flow.complete();

    // Info must cover every process type, while Stats is required only for flow and step.
    assertTrue( written( "Info" ).containsAll( java.util.Arrays.asList( "app", "flow", "step", "node", "slice" ) ) );
    assertTrue( written( "Stats" ).containsAll( java.util.Arrays.asList( "flow", "step" ) ) );
    // File.list returns null when the path is not a directory, so this asserts no Error directory
    // was made.
    assertEquals( null, new File( root, "Error" ).list() );
    }

  @Test
  public void cascading2FlowWritesItsDocuments() throws Exception
    {
    assertWritten( Cascading2Example.createFlow( configured(), input(), folder.getRoot().toPath().resolve( "output2" ) ) );
    }

  @Test
  public void cascading3FlowWritesItsDocuments() throws Exception
    {
    assertWritten( Cascading3Example.createFlow( configured(), input(), folder.getRoot().toPath().resolve( "output3" ) ) );
    }

  @Test
  public void aDocumentNeverWrittenIsNotFound() throws Exception
    {
    // The Cascading 3 service is used through the shared FileDocumentService type and is started
    // before any get.
    FileDocumentService service = new driven.management.cascading3.file.FileDocumentService();
    service.setProperties( configured() );
    service.startService();
    try
      {
      assertEquals( null, service.get( "Info", "never-written" ) );
      // An existing key directory with no documents in it must also give null.
      new File( root, "Info/empty" ).mkdirs();
      assertEquals( null, service.get( "Info", "empty" ) );
      }
    finally
      {
      // Stopped in finally so a failed assertion still shuts the service down.
      service.stopService();
      }
    }
  }
