package driven.management.rest.writer.disk.ring;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

import driven.management.rest.writer.WriterException;

/**
 * A queue kept in one file used as a ring: a 16 byte header (file length, entry count, offsets of
 * the first entry and of the end of the last) and entries of a 4 byte length and the converted
 * bytes, wrapping at the end of the file. Entries stay in the file until removed. When the file
 * must grow, or shrinks back once empty, the FileSizeListener picks the new length from the least
 * that will do and the doubled one; it may refuse by throwing a QueueFullException. An I/O
 * failure disables the queue.
 */
public class FileObjectQueue<T> implements ObjectQueue<T>
  {
  /**
   * from must read back exactly the bytes that toStream wrote, because entries are stored as raw
   * bytes with only a length prefix.
   */
  public interface Converter<T>
    {
    T from( byte[] bytes ) throws IOException;

    void toStream( T object, java.io.OutputStream outputStream ) throws IOException;
    }

  /**
   * Used by peekInto. Equal keys collapse to the later entry.
   */
  public interface KeyConverter<K, T>
    {
    K getKey( T object );
    }

  /**
   * Four 4-byte ints. Entry data never starts below this offset.
   */
  static final int HEADER_LENGTH = 16;
  static final int INITIAL_LENGTH = 4096;

  private final RandomAccessFile file;
  private final Converter<T> converter;
  private FileSizeListener fileSizeListener;
  private Listener<T> listener;

  /**
   * first and end are absolute file offsets, always in [HEADER_LENGTH, fileLength).
   */
  private int fileLength;
  /**
   * Volatile so size() and isEnabled() see the latest write from any thread.
   */
  private volatile int count;
  private int first;
  private int end;
  private volatile boolean enabled = true;

  public FileObjectQueue( File file, Converter<T> converter ) throws IOException
    {
    this.file = new RandomAccessFile( file, "rw" );
    this.converter = converter;

    // A file shorter than the header is treated as new and reset to 4096 bytes. Otherwise the
    // stored header is trusted as is.
    if( this.file.length() < HEADER_LENGTH )
      {
      fileLength = INITIAL_LENGTH;
      first = end = HEADER_LENGTH;
      this.file.setLength( fileLength );
      writeHeader();
      }
    else
      {
      this.file.seek( 0 );
      fileLength = this.file.readInt();
      count = this.file.readInt();
      first = this.file.readInt();
      end = this.file.readInt();
      }
    }

  public void setFileSizeListener( FileSizeListener fileSizeListener )
    {
    this.fileSizeListener = fileSizeListener;
    }

  @Override
  public void setListener( Listener<T> listener )
    {
    this.listener = listener;
    }

  public boolean isEnabled()
    {
    return enabled;
    }

  @Override
  public int size()
    {
    return count;
    }

  @Override
  public void add( T entry )
    {
    try
      {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      converter.toStream( entry, bytes );
      byte[] data = bytes.toByteArray();

      // Four extra bytes for the big-endian length prefix written before the data.
      ensureFree( 4 + data.length );

      writeRing( end, intBytes( data.length ) );
      writeRing( wrap( end + 4 ), data );
      // The header is written only after both pieces of data, so an I/O failure midway leaves the
      // stored header on the old state.
      end = wrap( end + 4 + data.length );
      count++;
      writeHeader();
      }
    catch( IOException exception )
      {
      throw fail( exception );
      }

    // The listener is called outside the try, so it only fires after a successful write.
    if( listener != null )
      listener.onAdd( this, entry );
    }

  @Override
  public T peek()
    {
    if( count == 0 )
      return null;

    try
      {
      return converter.from( readEntry( first ) );
      }
    catch( IOException exception )
      {
      throw fail( exception );
      }
    }

  /**
   * Reads up to max entries from the head, without removing them, into the map by their keys, so
   * a later entry replaces an earlier one of the same key. Returns how many entries were read.
   */
  public <K> int peekInto( KeyConverter<K, T> keyConverter, Map<K, T> into, int max )
    {
    int read = 0;

    try
      {
      // The bound is taken from count each pass. max larger than the queue just reads every entry.
      for( int position = first; read < Math.min( max, count ); read++ )
        {
        byte[] data = readEntry( position );
        T entry = converter.from( data );
        into.put( keyConverter.getKey( entry ), entry );
        position = wrap( position + 4 + data.length );
        }
      }
    catch( IOException exception )
      {
      throw fail( exception );
      }

    return read;
    }

  @Override
  public void remove()
    {
    remove( 1 );
    }

  /**
   * Removes n entries from the head; once the queue is empty the file may shrink back.
   */
  public void remove( int n )
    {
    try
      {
      // Asking for more than count removes everything and stops there, with no error.
      for( int i = 0; i < n && count > 0; i++ )
        {
        first = wrap( first + 4 + readInt( first ) );
        count--;
        }

      if( count == 0 )
        {
        // An empty queue restarts at the header, so the next add is contiguous.
        first = end = HEADER_LENGTH;

        // Shrinks to 4096 with minimum and maximum equal, leaving the listener no other choice.
        if( fileLength > INITIAL_LENGTH )
          resize( fileLength, INITIAL_LENGTH, INITIAL_LENGTH );
        }

      writeHeader();
      }
    catch( IOException exception )
      {
      throw fail( exception );
      }

    if( listener != null )
      listener.onRemove( this );
    }

  public void close()
    {
    enabled = false;

    try
      {
      file.close();
      }
    catch( IOException exception )
      {
      // closed either way
      }
    }

  /**
   * Data bytes in use, including length prefixes and excluding the header.
   */
  private int usedBytes()
    {
    if( count == 0 )
      return 0;

    // The wrapped case counts the tail and the head. With fileLength 4096, first 4000 and end 100,
    // that is 96 + 84 = 180.
    return end > first ? end - first : fileLength - first + end - HEADER_LENGTH;
    }

  /** Grows the file, keeping the entries in order from just after the header. */
  private void ensureFree( int needed ) throws IOException
    {
    // capacity is all bytes after the header. With 4096 bytes it is 4080.
    int used = usedBytes();
    int capacity = fileLength - HEADER_LENGTH;

    // a full ring can't tell the head from the end, so one byte always stays free
    if( capacity - used > needed )
      return;

    // Example: used 4000 and needed 104 do not fit in 4080. minimum = 16 + 4000 + 104 + 1 = 4121
    // and maximum = max(4121, 8192) = 8192.
    int minimum = HEADER_LENGTH + used + needed + 1;
    int maximum = Math.max( minimum, fileLength * 2 );

    // Entries are copied out under the old length, because wrap positions change once fileLength
    // changes.
    byte[] entries = new byte[ used ];
    readRing( first, entries );

    int length = resize( fileLength, minimum, maximum );

    // The file is already resized by now, but first and end are not updated. The IOException goes
    // through fail and disables the queue.
    if( length < minimum )
      throw new IOException( "file size listener gave a length too small: " + length );

    // Rewrites the entries unwrapped from the header onward, so the growth only adds free space at
    // the tail.
    file.seek( HEADER_LENGTH );
    file.write( entries );
    first = HEADER_LENGTH;
    end = HEADER_LENGTH + used;
    writeHeader();
    }

  private int resize( int current, int minimum, int maximum ) throws IOException
    {
    // Without a listener the queue always takes the doubled size.
    int length = fileSizeListener == null ? maximum : fileSizeListener.onSizeChange( current, minimum, maximum );

    file.setLength( length );
    fileLength = length;

    return length;
    }

  private byte[] readEntry( int position ) throws IOException
    {
    byte[] data = new byte[ readInt( position ) ];
    readRing( wrap( position + 4 ), data );
    return data;
    }

  private int readInt( int position ) throws IOException
    {
    byte[] bytes = new byte[ 4 ];
    readRing( position, bytes );
    // Big-endian, matching intBytes and RandomAccessFile.writeInt.
    return ( bytes[ 0 ] & 0xff ) << 24 | ( bytes[ 1 ] & 0xff ) << 16 | ( bytes[ 2 ] & 0xff ) << 8 | bytes[ 3 ] & 0xff;
    }

  private static byte[] intBytes( int value )
    {
    return new byte[]{(byte) ( value >>> 24 ), (byte) ( value >>> 16 ), (byte) ( value >>> 8 ), (byte) value};
    }

  private int wrap( int position )
    {
    // Wraps once only. With fileLength 4096, 4100 becomes 16 + 4100 - 4096 = 20. That is enough
    // because entries never exceed capacity.
    return position < fileLength ? position : HEADER_LENGTH + position - fileLength;
    }

  private void readRing( int position, byte[] into ) throws IOException
    {
    // A read that crosses the end of the file continues right after the header, not at offset 0.
    int before = Math.min( into.length, fileLength - position );
    file.seek( position );
    file.readFully( into, 0, before );

    if( before < into.length )
      {
      file.seek( HEADER_LENGTH );
      file.readFully( into, before, into.length - before );
      }
    }

  private void writeRing( int position, byte[] data ) throws IOException
    {
    // Same split as readRing, so writes and reads agree on where wrapped bytes sit.
    int before = Math.min( data.length, fileLength - position );
    file.seek( position );
    file.write( data, 0, before );

    if( before < data.length )
      {
      file.seek( HEADER_LENGTH );
      file.write( data, before, data.length - before );
      }
    }

  /**
   * Called after every change, so the file alone is enough to reopen the queue.
   */
  private void writeHeader() throws IOException
    {
    file.seek( 0 );
    file.writeInt( fileLength );
    file.writeInt( count );
    file.writeInt( first );
    file.writeInt( end );
    }

  /**
   * The queue stays disabled after any I/O failure. The exception is returned so callers can write
   * "throw fail(...)".
   */
  private WriterException fail( IOException exception )
    {
    enabled = false;
    return new WriterException( "disk buffer failed", exception );
    }
  }
