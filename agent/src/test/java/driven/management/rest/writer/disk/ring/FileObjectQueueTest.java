/*
 * Checks FileObjectQueue, a queue of strings kept in a file through a converter. One test fills,
 * drains and refills the queue so entries wrap past the file's end and the file grows, then
 * reopens the file to peek and remove. The other test makes a size listener refuse any growth and
 * checks that the refusal reaches the caller.
 */
package driven.management.rest.writer.disk.ring;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import driven.management.rest.writer.QueueFullException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileObjectQueueTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Converts strings to and from UTF-8 bytes for the queue.
   */
  private static final FileObjectQueue.Converter<String> STRINGS = new FileObjectQueue.Converter<String>()
    {
    @Override
    public String from( byte[] bytes )
      {
      return new String( bytes, StandardCharsets.UTF_8 );
      }

    @Override
    public void toStream( String object, OutputStream outputStream ) throws IOException
      {
      outputStream.write( object.getBytes( StandardCharsets.UTF_8 ) );
      }
    };

  private static String entry( int i )
    {
    // Each entry is 211 characters: entry-, four digits, a dash and 200 zeros. The first nine
    // characters therefore group ten consecutive indexes, e.g. entry-001 for 10 to 19.
    return String.format( "entry-%04d-%0200d", i, 0 );
    }

  @Test
  public void entriesKeepTheirOrderAcrossWrapsAndGrowthAndStayInTheFile() throws Exception
    {
    File file = folder.newFile();
    // Only the unique name is wanted; deleting the file leaves the queue to create it.
    file.delete();
    FileObjectQueue<String> queue = new FileObjectQueue<String>( file, STRINGS );

    // fill part of the initial file, free the head, then write past the end so entries wrap
    for( int i = 0; i < 12; i++ )
      queue.add( entry( i ) );
    // 12 added and 10 removed leaves entries 10 and 11; adding 12 to 59 makes 50.
    queue.remove( 10 );
    for( int i = 12; i < 60; i++ )
      queue.add( entry( i ) );

    assertEquals( 50, queue.size() );
    assertEquals( entry( 10 ), queue.peek() );

    queue.close();
    // After close the queue reports itself disabled; a new queue on the same file must see the
    // same 50 entries.
    assertFalse( queue.isEnabled() );

    FileObjectQueue<String> reopened = new FileObjectQueue<String>( file, STRINGS );
    assertEquals( 50, reopened.size() );

    Map<String, String> peeked = new LinkedHashMap<String, String>();
    // entries with the same key collapse, but each counts as read
    int read = reopened.peekInto( value -> value.substring( 0, 9 ), peeked, 20 );
    assertEquals( 20, read );
    assertEquals( 2, peeked.size() );
    // The 20 entries from 10 to 29 give keys entry-001 and entry-002; the later put wins, so
    // entry-002 holds entry 29.
    assertEquals( entry( 29 ), peeked.get( "entry-002" ) );

    reopened.remove( 50 );
    assertEquals( 0, reopened.size() );
    // Emptying the queue brings the file back to its initial length.
    assertEquals( FileObjectQueue.INITIAL_LENGTH, file.length() );
    }

  @Test
  public void aRefusedGrowthPassesThroughAdd() throws Exception
    {
    File file = folder.newFile();
    file.delete();
    FileObjectQueue<String> queue = new FileObjectQueue<String>( file, STRINGS );
    // The listener throws on every growth request, so the first add that needs more room fails.
    queue.setFileSizeListener( ( current, minimum, maximum ) -> {
      throw new QueueFullException( "full" );
    } );

    try
      {
      for( int i = 0; i < 100; i++ )
        queue.add( entry( i ) );

      fail( "the queue grew past its listener" );
      }
    catch( QueueFullException exception )
      {
      // The refused add leaves the queue enabled and keeps the entries added before it.
      assertTrue( queue.isEnabled() );
      assertTrue( queue.size() > 0 );
      }
    }
  }
