/*
 * Checks two buffered writers built on a Cascading 2 DrivenDocumentService configured from
 * key-value pairs. One is a memory writer stopped right after starting; the other is a disk ring
 * writer whose file may not grow past zero megabytes.
 */
package driven.management.rest.writer;

import java.util.Properties;

import driven.management.rest.DrivenDocumentService;
import driven.management.rest.PutItem;
import driven.management.rest.RetryRules;
import driven.management.rest.writer.disk.ring.RingBufferedWriter;
import driven.management.rest.writer.memory.MemoryBufferedWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BufferedWriterTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Takes alternating keys and values as property pairs; the service is configured but not
   * started.
   */
  private DrivenDocumentService service( String... keysAndValues )
    {
    Properties properties = new Properties();
    for( int i = 0; i < keysAndValues.length; i += 2 )
      properties.setProperty( keysAndValues[ i ], keysAndValues[ i + 1 ] );

    DrivenDocumentService service = new driven.management.cascading2.rest.DrivenDocumentService();
    service.setProperties( properties );
    return service;
    }

  @Test
  public void aBufferStoppedRightAfterItStartedStops()
    {
    MemoryBufferedWriter writer = new MemoryBufferedWriter( service() );
    // initialize comes before start, with retry rules built from empty properties.
    writer.initialize( new RetryRules( new Properties() ) );

    writer.start();
    writer.stop();

    assertTrue( writer.isStopped() );
    }

  @Test
  public void aFullQueueRefusesTheItem()
    {
    // Disk only, in the temp folder, with a zero megabyte maximum, so the ring file cannot grow
    // beyond its first size.
    DrivenDocumentService service = service( "driven.management.document.service.buffer.disk.path", folder.getRoot().getPath(),
      "driven.management.document.service.buffer.disk.path.only", "true",
      "driven.management.document.service.buffer.disk.file.size.max.mb", "0" );
    RingBufferedWriter writer = new RingBufferedWriter( service );
    PutItem item = PutItem.create( service.getDrivenConfig().getPluginVersion(), service.getDrivenConfig().getMessagingProtocolVersion(), "Info", "ABCDEF0123456789ABCDEF0123456789", null, "scope", null, "{\"name\":\"item\"}" );

    // the file may not grow, so it fills
    boolean added = true;
    // Adds until one add is refused, giving up after 1000 tries; addPutItemToQueueSafe reports a
    // refusal by returning false.
    for( int i = 0; added && i < 1000; i++ )
      added = writer.addPutItemToQueueSafe( item );

    assertFalse( added );
    assertTrue( writer.isQueueIsFull() );
    }
  }
