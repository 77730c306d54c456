/*
 * Writes PutItem records as newline-delimited JSON to a file under an archive directory, and
 * offers a NULL instance whose record and close do nothing. A static preempt flag, shared by every
 * instance, makes record drop items while it is set. close flushes and closes the file writer.
 */
package driven.management.archive;

import driven.common.util.logging.DrivenLogger;
import driven.fasterxml.jackson.core.JsonFactory;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.ObjectMapper;
import driven.fasterxml.jackson.databind.ObjectWriter;
import driven.management.rest.PutItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

public class Recorder
  {
  public static final Recorder NULL = new Recorder()
    {
    @Override
    public void record( PutItem putItem ) throws IOException {}

    @Override
    public void close() throws IOException {}
    };

  final OutputStreamWriter writer;
  final File file;
  final ObjectWriter serializer;
  final File archiveDir;

  /**
   * Static, so preemptRecording switches recording off or on for every Recorder at once.
   */
  static final AtomicBoolean preempt = new AtomicBoolean( false );

  private Recorder()
    {
    this.writer = null;
    this.file = null;
    this.serializer = null;
    this.archiveDir = null;
    }

  public Recorder( File archiveDir, String recordPath ) throws IOException
    {
    this.archiveDir = archiveDir;
    this.file = new File( archiveDir, recordPath );

    DrivenLogger.LOG.info( "recording archive to {}", file.getAbsolutePath() );

    file.getParentFile().mkdirs();

    // The false append flag truncates any existing file, so each Recorder starts an empty archive.
    this.writer = new OutputStreamWriter( new FileOutputStream( file, false ) );

    JsonFactory jsonFactory = new JsonFactory();

    // With both features off, writing one item neither flushes nor closes the shared writer; if it
    // were closed, the next record would fail.
    jsonFactory.configure( JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, false );
    jsonFactory.configure( JsonGenerator.Feature.AUTO_CLOSE_TARGET, false );

    ObjectMapper mapper = new ObjectMapper( jsonFactory );

    // Serializes by the declared PutItem type rather than by each item's runtime class.
    this.serializer = mapper.writerWithType( PutItem.class );
    }

  public void record( PutItem putItem ) throws IOException
    {
    if( preempt.get() )
      return;

    serializer.writeValue( writer, putItem );
    // Ends each object with a newline, so the file holds one record per line.
    writer.write( "\n" );
    }

  public static void preemptRecording( boolean preempt )
    {
    Recorder.preempt.getAndSet( preempt );
    }

  public void close() throws IOException
    {
    // the NULL recorder has no writer
    if( writer == null )
      return;

    writer.flush();
    writer.close();

    }

  }
