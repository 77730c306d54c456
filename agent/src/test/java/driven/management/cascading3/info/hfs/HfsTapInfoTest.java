/*
 * Builds tap info for Hfs taps over local files and reads back the JSON that
 * Cascading3JsonSerialization writes for it. The helper turns on tap metadata through a system
 * property only while the info is created. The sizes and parts must therefore be gathered at
 * creation, since the property is already cleared when the info is written. One test covers a
 * directory of part files, the other a file whose size lookup fails.
 */
package driven.management.cascading3.info.hfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import cascading.scheme.Scheme;
import cascading.tap.hadoop.Hfs;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading3.info.Cascading3InfoFactory;
import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.protocol.ProtocolConfigProvider;
import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class HfsTapInfoTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The tap's document, with its sizes and parts.
   */
  private Map<String, Object> document( Hfs hfs )
    {
    // sizes and parts are read only when this system property asks for them
    System.setProperty( TapInfo.DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA, "true" );
    TapInfo tapInfo;
    try
      {
      tapInfo = new Cascading3InfoFactory().createTapInfo( "app", "output", hfs, new Configuration(), TapKind.SINK, "flow", ProcessType.flow, null );
      }
    finally
      {
      // Cleared in finally so the property cannot leak into other tests, even if creation throws.
      System.clearProperty( TapInfo.DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA );
      }

    Cascading3JsonSerialization serialization = new Cascading3JsonSerialization( new ProtocolConfigProvider(), false );
    return serialization.read( serialization.write( tapInfo ) );
    }

  @Test
  public void aDirectoryTapShowsItsPartsAndTheirTotalSize() throws Exception
    {
    File directory = folder.newFolder( "output" );
    Files.write( new File( directory, "part-00000" ).toPath(), new byte[ 10 ] );
    Files.write( new File( directory, "part-00001" ).toPath(), new byte[ 32 ] );
    // _SUCCESS is an empty marker; only the two part files are expected among the parts.
    Files.write( new File( directory, "_SUCCESS" ).toPath(), new byte[ 0 ] );

    Map<String, Object> document = document( new Hfs( new Scheme()
    {
    }, directory.toURI().toString() ) );

    assertEquals( 2, ( (List) document.get( "parts" ) ).size() );
    // The size is the sum of the parts: 10 + 32 = 42 bytes.
    assertEquals( 42, document.get( "size" ) );
    }

  @Test
  public void aFileWhoseSizeCannotBeReadHasNoBlocks() throws Exception
    {
    File file = folder.newFile( "part-00000" );

    Map<String, Object> document = document( new Hfs( new Scheme()
    {
    }, file.toURI().toString() )
    {
    // Overriding getSize makes the size lookup fail on purpose; the part is still listed, but with
    // a null size and zero blocks.
    @Override
    public long getSize( Configuration configuration ) throws IOException
      {
      throw new IOException( "size unknown" );
      }
    } );

    Map part = (Map) ( (List) document.get( "parts" ) ).get( 0 );
    assertEquals( null, part.get( "size" ) );
    assertEquals( 0, part.get( "numBlocks" ) );
    }
  }
