package driven.management.rest.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.rest.DrivenPluginConfig;
import driven.management.rest.PutItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The replacement server started as its README says, taking a handshake and an upload.
 */
public class BulkUploadClientTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Process server;

  @After
  public void stopServer()
    {
    if( server != null )
      server.destroy();
    }

  private int startServer( File store ) throws Exception
    {
    String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
    // Port 0 lets the server choose its port; the server runs from this test's own class path and
    // stores under the given directory.
    server = new ProcessBuilder( java, "-cp", System.getProperty( "java.class.path" ), "standin.server.UploadServer", "0", store.getPath() ).start();
    BufferedReader reader = new BufferedReader( new InputStreamReader( server.getInputStream(), StandardCharsets.UTF_8 ) );
    String line = reader.readLine();

    // The port is the last space-separated word of the first line the server prints, so that line
    // must end with the number.
    return Integer.parseInt( line.substring( line.lastIndexOf( ' ' ) + 1 ) );
    }

  @Test
  public void handshakeThenUploadIsStored() throws Exception
    {
    File store = folder.newFolder( "store" );
    int port = startServer( store );

    DrivenPluginConfig config = new DrivenPluginConfig();
    // The last argument is a callback that does nothing here.
    BulkUploadClient client = new BulkUploadClient( new FailoverHosts( "http://localhost:" + port ), new FailoverHttpClient(), "app1", config, new ProtocolConfigProvider(), action -> {
    } );

    assertTrue( client.performHandshake() );

    String older = "{\"name\":\"older\"}";
    String newer = "{\"name\":\"newer\"}";
    PutItem first = PutItem.create( config.getPluginVersion(), config.getMessagingProtocolVersion(), 2, "Info", "ABCDEF0123456789ABCDEF0123456789", null, "scope", null, newer );
    // The second item carries the lower number 1 and the older content, and is sent after the
    // first.
    PutItem second = PutItem.create( config.getPluginVersion(), config.getMessagingProtocolVersion(), 1, "Info", "ABCDEF0123456789ABCDEF0123456789", null, "scope", null, older );
    UploadResponse response = client.send( Arrays.asList( first ) );
    client.send( Arrays.asList( second ) );

    assertTrue( response.retryNone() );
    // The file still holds newer, so the store keeps the item with the higher number, not the one
    // received last; the path is the type directory, then the key with .json.
    assertEquals( newer, new String( Files.readAllBytes( new File( store, "Info/ABCDEF0123456789ABCDEF0123456789.json" ).toPath() ), StandardCharsets.UTF_8 ) );
    client.shutdown();
    }
  }
