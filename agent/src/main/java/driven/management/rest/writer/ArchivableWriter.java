/*
 * Base for writers that can copy each outgoing PutItem to a local archive file. start builds a
 * Recorder when the config names an archive directory, recordItem writes to it while one exists,
 * and stop closes it and drops it. Failures here are logged and leave recording off, so they do
 * not stop the writer.
 */
package driven.management.rest.writer;

import cascading.property.AppProps;

import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.archive.Recorder;
import driven.management.rest.DrivenDocumentService;
import driven.management.rest.PutItem;

import java.io.File;

public abstract class ArchivableWriter
  {
  protected DrivenDocumentService docService;
  private Recorder recorder;

  public ArchivableWriter( DrivenDocumentService docService )
    {
    this.docService = docService;
    }

  protected void createRecorder()
    {
    String dir = docService.getDrivenConfig().getArchiveDir();

    // no archive directory configured, so recording stays disabled
    if( dir == null )
      {
      DrivenLogger.LOG.debug( "archive recording is not enabled" );
      return;
      }

    try
      {
      File archiveDir = new File( dir );

      // A plain file at this path would also make mkdirs fail, so recording is abandoned with an
      // error instead.
      if( archiveDir.exists() && archiveDir.isFile() )
        {
        DrivenLogger.LOG.error(
          "path already exists as a file, not a directory: {}, cannot enable archive recording",
          dir );
        return;
        }

      if( !archiveDir.exists() )
        {
        DrivenLogger.LOG.info( "creating archive directory: {}", dir );
        // The result of mkdirs is not checked here; the isDirectory test below decides whether
        // recording is enabled.
        archiveDir.mkdirs();
        }

      if( archiveDir.exists() && archiveDir.isDirectory() )
        {
        String appName = AppProps.getApplicationName( docService.getProperties() );
        String appId = AppProps.getApplicationID( docService.getProperties() );
        // The archive file is named from the application name and id; for example, an app named
        // etl with id 42 writes etl-42.log.
        String fileName = String.format( "%s-%s.log", appName, appId );
        recorder = new Recorder( archiveDir, fileName );
        }
      else
        {
        DrivenLogger.LOG.warn( "invalid directory {}, cannot enable archive recording", dir );
        }
      }
    catch( Exception exception )
      {
      DrivenLogger.LOG.error( "could not create archive recorder", exception );

      // Any exception, including one from the Recorder constructor, leaves recorder null, so
      // recordItem then does nothing.
      recorder = null;
      }
    }

  public void start()
    {
    createRecorder();
    }

  public void stop()
    {
    closeRecorder();
    }

  protected void closeRecorder()
    {
    if( recorder != null )
      {
      try
        {
        recorder.close();
        }
      catch( Exception exception )
        {
        DrivenLogger.LOG.warn( "error closing archive recorder", exception );
        }
      
      // Cleared even when close failed, so later recordItem calls do nothing and a second stop
      // skips the close.
      recorder = null;
      }
    }

  protected void recordItem( PutItem putItem )
    {
    if( recorder == null )
      return;

    // the recorder can be accessed by the flush and main thread, so sync just in case
    synchronized( recorder )
      {
      try
        {
        recorder.record( putItem );
        }
      catch( Throwable throwable )
        {
        // Failures that propagateIfVME lets through are only logged, so an archive error never
        // reaches the caller of put.
        ThrowableUtil.propagateIfVME( throwable );

        DrivenLogger.LOG.error( "error recording item to archive", throwable );
        }
      }
    }
  }
