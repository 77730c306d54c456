/*
 * Chooses a writable directory with enough free disk space for a disk-backed document buffer and
 * names the buffer file in it, then guards each later growth of that file against size and space
 * limits. Subclasses call createStorageFile once to get the file, which runs getRootPath,
 * checkPath and createStorageFileFor in turn, and call checkFileSupportsLargerLength before each
 * growth. Settings read from the plugin config in the constructor decide which directories are
 * tried and the space thresholds. Failing to find a location throws UnsupportedWriterException,
 * while running out of room during growth throws QueueFullException. Two gauges publish the
 * largest file length seen and the smallest usable space seen.
 */
package driven.management.rest.writer.disk;

import cascading.property.AppProps;

import driven.common.metrics.Metrics;
import driven.common.util.StringUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.rest.DrivenDocumentService;
import driven.management.rest.DrivenPluginConfig;
import driven.management.rest.writer.BufferedWriter;
import driven.management.rest.writer.QueueFullException;
import driven.management.rest.writer.UnsupportedWriterException;
import driven.metrics.Gauge;

import java.io.File;
import java.io.IOException;

public abstract class DiskBufferedWriter extends BufferedWriter
  {
  public static final int MAX_FILE_SIZE_MB = 100;

  /** 5% */
  public static final float WARN_PERCENT = .05f;
  /** 2.5% */
  public static final float ERROR_PERCENT = .025f;
  /** 200 MB */
  public static final int FAIL_MIN_AVAILABLE_SIZE_MB = 200;

  /**
   * When true, a configured path that is a file, cannot be created or lacks space throws instead
   * of returning null.
   */
  boolean useConfiguredOnly = false;
  /**
   * The flags below each enable one fallback location in getRootPath, tried in this order after
   * the configured path.
   */
  boolean useVarSpool = false;
  boolean useTemp = true;
  boolean useCWD = true;
  boolean useHome = true;
  /**
   * Byte limit for one buffer file, derived from a megabyte setting in the constructor.
   */
  long maxFileSize;

  /**
   * Fractions of total partition space, where 0.05 means 5 percent; checkSpace skips a percent
   * check whose value is zero or negative.
   */
  float lowSpaceWarnPercent;
  float lowSpaceErrorPercent;
  /**
   * Only when true does hasAvailableSpace reject a candidate directory on the error percent; the
   * minimum megabyte check applies either way.
   */
  boolean failPathOnErrorPercent = false;
  /**
   * Byte floor below which a path or a growth is refused.
   */
  long lowSpaceFailMin;

  private String configuredPathName;

  /**
   * Updated only through setMaxSeenFileSize and read by the file size gauge.
   */
  protected long maxSeenFileSize = 0;
  /**
   * Starts at zero; checkFinalPathSpace overwrites it with the chosen path's usable space, and
   * later growth checks only lower it.
   */
  protected long minSeenUsableSpaceSize = 0;
  /**
   * Consecutive checks below the error or warning percent, used to throttle log lines and to set
   * each "warned" counter once per low-space episode.
   */
  long countErrors = 0;
  long countWarnings = 0;

  public DiskBufferedWriter( DrivenDocumentService docService )
    {
    super( docService );

    // The gauges read the fields through the getters each time they are sampled, so they follow
    // later updates.
    Metrics.registerPluginGauge( "document.service.buffer.disk.file.size.max", new Gauge<Long>()
    {
    @Override
    public Long getValue()
      {
      return getMaxSeenFileSize();
      }
    } );

    Metrics.registerPluginGauge( "document.service.buffer.disk.space.size.min", new Gauge<Long>()
    {
    @Override
    public Long getValue()
      {
      return getMinSeenUsableSpaceSize();
      }
    } );

    DrivenPluginConfig drivenConfig = docService.getDrivenConfig();

    useConfiguredOnly = drivenConfig.getBooleanProperty( "driven.management.document.service.buffer.disk.path.only", useConfiguredOnly );
    useVarSpool = drivenConfig.getBooleanProperty( "driven.management.document.service.buffer.disk.path.spool.enabled", useVarSpool );
    useTemp = drivenConfig.getBooleanProperty( "driven.management.document.service.buffer.disk.path.temp.enabled", useTemp );
    useCWD = drivenConfig.getBooleanProperty( "driven.management.document.service.buffer.disk.path.cwd.enabled", useCWD );
    useHome = drivenConfig.getBooleanProperty( "driven.management.document.service.buffer.disk.path.home.enabled", useHome );

    configuredPathName = drivenConfig.getProperty( "driven.management.document.service.buffer.disk.path" );

    // The only flag makes no sense without a path, so it is cleared, letting a bad or missing
    // configured path fall through to the enabled fallbacks.
    if( StringUtil.isEmpty( configuredPathName ) && useConfiguredOnly )
      {
      useConfiguredOnly = false;
      DrivenLogger.LOG.error( "property: {}, was set to true, but property: {}, was empty, ignoring configuration settings",
        "driven.management.document.service.buffer.disk.path.only", "driven.management.document.service.buffer.disk.path" );
      }

    // With every fallback disabled, getRootPath can only return the configured path or null.
    if( !useConfiguredOnly && !useVarSpool && !useTemp && !useCWD && !useHome )
      DrivenLogger.LOG.warn( "all alternative buffer storage location are disabled, if path: {} is unavailable, the disk buffer will be replaced by the in-memory buffer", configuredPathName );

    // The long literal makes the product long, so large settings do not overflow int; the default
    // 100 becomes 100 * 1024 * 1024 = 104,857,600 bytes.
    maxFileSize = drivenConfig.getIntProperty( "driven.management.document.service.buffer.disk.file.size.max.mb", MAX_FILE_SIZE_MB ) * 1024L * 1024;

    lowSpaceWarnPercent = drivenConfig.getFloatProperty( "driven.management.document.service.buffer.disk.available.warn.percent", WARN_PERCENT );

    lowSpaceErrorPercent = drivenConfig.getFloatProperty( "driven.management.document.service.buffer.disk.available.error.percent", ERROR_PERCENT );

    // Same conversion; the default 200 MB becomes 209,715,200 bytes.
    lowSpaceFailMin = drivenConfig.getIntProperty( "driven.management.document.service.buffer.disk.available.fail.min.mb", FAIL_MIN_AVAILABLE_SIZE_MB ) * 1024L * 1024;
    }

  public long getMaxFileSize()
    {
    return maxFileSize;
    }

  protected void setMaxSeenFileSize( int newLength )
    {
    // tracked for metrics

    maxSeenFileSize = Math.max( maxSeenFileSize, newLength );
    }

  public long getMaxSeenFileSize()
    {
    return maxSeenFileSize;
    }

  public long getMinSeenUsableSpaceSize()
    {
    return minSeenUsableSpaceSize;
    }

  /**
   * Throws UnsupportedWriterException when no candidate directory passes, or when the chosen one
   * fails the final directory and space checks.
   */
  protected File createStorageFile()
    {
    String pathname = getRootPath();

    if( StringUtil.isEmpty( pathname ) )
      throw new UnsupportedWriterException( "no path provided for disk storage" );

    checkPath( pathname );

    return createStorageFileFor( pathname );
    }

  /**
   * The file name includes the application id, so one buffer per application can sit in a shared
   * directory; an existing file with that name is refused rather than reused.
   */
  protected File createStorageFileFor( String pathname )
    {
    File path = new File( pathname );

    try
      {
      String appId = AppProps.getApplicationID( docService.getProperties() );
      File file = new File( path, "driven-plugin-buffer-" + appId + ".bin" );

      if( file.exists() )
        throw new UnsupportedWriterException( "disk buffer already exists: " + file.getAbsolutePath() );

      // Creating and deleting the file proves the directory is writable, and leaves no file
      // behind, so the returned File does not yet exist.
      if( !file.createNewFile() || !file.delete() )
        throw new UnsupportedWriterException( "cannot create disk buffer at: " + file.getAbsolutePath() );

      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( "creating disk buffer at: {}, with size limit: {}", file.getAbsolutePath(), maxFileSize );

      return file;
      }
    catch( IOException exception )
      {
      throw new UnsupportedWriterException( "cannot create disk buffer at: " + pathname, exception );
      }
    }

  /**
   * Each step runs only while no path has been found; a step that fails returns null, so the next
   * enabled location is tried.
   */
  protected String getRootPath()
    {
    String pathname = getConfiguredRootPath();

    if( useVarSpool && StringUtil.isEmpty( pathname ) )
      pathname = tryVarSpool();

    if( useTemp && StringUtil.isEmpty( pathname ) )
      pathname = tryTemp();

    if( useCWD && StringUtil.isEmpty( pathname ) )
      pathname = tryCWD();

    if( useHome && StringUtil.isEmpty( pathname ) )
      pathname = tryHome();

    return pathname;
    }

  /**
   * Missing directories are created with mkdirs; every failure returns null, or throws when
   * useConfiguredOnly is set.
   */
  protected String getConfiguredRootPath()
    {
    if( StringUtil.isEmpty( configuredPathName ) )
      return null;

    File file = new File( configuredPathName );

    if( file.exists() && file.isFile() )
      return throwUnsupported( useConfiguredOnly, "cannot create configured path, is a file, not a directory: " + file.getAbsolutePath() );

    if( !file.exists() && !file.mkdirs() )
      return throwUnsupported( useConfiguredOnly, "cannot create configured path: " + file.getAbsolutePath() );

    if( file.exists() && file.isDirectory() && hasAvailableSpace( file ) )
      return file.getAbsolutePath();

    return throwUnsupported( useConfiguredOnly, "low space on configured path: " + file.getAbsolutePath() );
    }

  /**
   * Declared to return String so callers can return its result directly; it only ever returns
   * null.
   */
  private String throwUnsupported( boolean doThrow, String message )
    {
    if( doThrow )
      throw new UnsupportedWriterException( message );

    return null;
    }

  protected String tryTemp()
    {
    return tryPathByProperty( "java.io.tmpdir" );
    }

  protected String tryCWD()
    {
    return tryPathByProperty( "user.dir" );
    }

  protected String tryHome()
    {
    return tryPathByProperty( "user.home" );
    }

  /**
   * A missing system property gives a null path, which reaches the File constructor unchecked.
   */
  private String tryPathByProperty( String key )
    {
    String path = System.getProperty( key );

    return verySpaceAndPermissions( path );
    }

  /**
   * Writes and removes a ".test" file to prove write permission; any failure, including an
   * IOException, yields null so the caller can move on.
   */
  private String verySpaceAndPermissions( String path )
    {
    File file = new File( path );

    if( !hasAvailableSpace( file ) )
      return null;

    try
      {
      File testWritable = new File( file, ".test" );

      if( !testWritable.createNewFile() || !testWritable.delete() )
        return null;

      return path;
      }
    catch( IOException exception )
      {
      return null;
      }
    }

  /**
   * The driven subdirectory must already exist; it is never created here.
   */
  protected String tryVarSpool()
    {
    File spool = new File( "/var/spool/" );

    if( !spool.exists() || !spool.isDirectory() )
      return null;

    spool = new File( spool, "driven" );

    if( !spool.exists() || !hasAvailableSpace( spool ) )
      return null;

    return verySpaceAndPermissions( spool.getAbsolutePath() );
    }

  /**
   * Used to pick a candidate, so it logs at info and returns false instead of throwing. With
   * default settings the percent check is skipped and only the 200 MB floor applies: 150 MB usable
   * fails, 300 MB passes.
   */
  private boolean hasAvailableSpace( File file )
    {
    long usableSpace = file.getUsableSpace();
    long totalSpace = file.getTotalSpace();

    boolean hasAvailableSpace = true;

    if( failPathOnErrorPercent )
      hasAvailableSpace = totalSpace * lowSpaceErrorPercent < usableSpace;

    if( !hasAvailableSpace )
      DrivenLogger.LOG.info( "path has available space below {}%, path: {}, change threshold using: {}",
        (int) ( lowSpaceErrorPercent * 100 ), file.getAbsolutePath(), "driven.management.document.service.buffer.disk.available.error.percent" );

    if( hasAvailableSpace )
      {
      hasAvailableSpace = lowSpaceFailMin < usableSpace;

      if( !hasAvailableSpace )
        DrivenLogger.LOG.info( "path has available space below {}MB, path: {}, space: {}MB, change threshold using: {}",
        (int) ( lowSpaceFailMin / 1024 / 1024 ), file.getAbsolutePath(), (int) ( usableSpace / 1024 / 1024 ), "driven.management.document.service.buffer.disk.available.fail.min.mb" );
      }

    return hasAvailableSpace;
    }

  /**
   * Runs before the buffer grows to newLength bytes; a failed space check from checkSpace is
   * rethrown as QueueFullException so the writer reports a full queue rather than an unusable
   * writer.
   */
  protected void checkFileSupportsLargerLength( File storageFile, int newLength )
    {
    if( newLength > maxFileSize )
      throw new QueueFullException( "cannot grow buffer, max file size previously reached: " + storageFile.length() );

    long usableSpace = storageFile.getUsableSpace();
    long totalSpace = storageFile.getTotalSpace();

    // The difference between current length and newLength adjusts the usable space reported by the
    // file system before comparing with the total.
    long increase = storageFile.length() - newLength;
    long requestedSpace = usableSpace + increase;

    minSeenUsableSpaceSize = Math.min( minSeenUsableSpaceSize, usableSpace );

    if( totalSpace <= requestedSpace )
      throw new QueueFullException( "cannot grow buffer, insufficient disk space, current: " + totalSpace + ", requested: " + requestedSpace );

    try
      {
      checkSpace( storageFile, requestedSpace, totalSpace );
      }
    catch( UnsupportedWriterException exception )
      {
      throw new QueueFullException( exception.getMessage() );
      }
    }

  /**
   * Final check on the chosen directory; unlike hasAvailableSpace, failures here throw.
   */
  protected void checkPath( String pathname )
    {
    File path = new File( pathname );

    if( !path.isDirectory() )
      throw new UnsupportedWriterException( "path is not a directory: " + path.getAbsolutePath() );

    checkFinalPathSpace( path );
    }

  private void checkFinalPathSpace( File path )
    {
    long usableSpace = path.getUsableSpace();
    long totalSpace = path.getTotalSpace();

    if( DrivenLogger.LOG.isDebugEnabled() )
      {
      DrivenLogger.LOG.debug( "total space: {} mb, usable space: {} mb, on path: {}",
        totalSpace / 1024 / 1024, usableSpace / 1024 / 1024, path );
      }

    // Resets the minimum so later growth checks measure down from the chosen path's current usable
    // space.
    minSeenUsableSpaceSize = usableSpace;

    checkSpace( path, usableSpace, totalSpace );
    }

  /**
   * Throws for zero space or space below lowSpaceFailMin; the percent thresholds only log and
   * count. Example: with 1,000 GB total and the 2.5 percent default, usable space under 25 GB
   * takes the error branch, and under 50 GB the warning branch.
   */
  private void checkSpace( File path, long usableSpace, long totalSpace )
    {
    if( usableSpace == 0 )
      {
      if( Metrics.isEnabled() )
        Metrics.getPluginCounter( "document.service.buffer.disk.available.none.failed" ).inc();

      throw new UnsupportedWriterException( "no available disk space, unable to write to partition containing path: " + path );
      }

    if( usableSpace < lowSpaceFailMin )
      {
      if( Metrics.isEnabled() )
        Metrics.getPluginCounter( "document.service.buffer.disk.available.min.failed" ).inc();

      DrivenLogger.LOG.error( "low disk space, less than {}MB of total space available on partition containing path: {}, change failure threshold using: {}",
        (int) ( lowSpaceFailMin / 1024 / 1024 ), path, "driven.management.document.service.buffer.disk.available.fail.min.mb" );

      throw new UnsupportedWriterException( "low disk space, less than " + (int) ( lowSpaceFailMin / 1024 / 1024 ) + "MB on partition containing path: " + path );
      }

    if( lowSpaceErrorPercent > 0 && totalSpace * lowSpaceErrorPercent > usableSpace )
      {
      // The counter goes up only on the first check of a low-space episode and down again when
      // space recovers, so it counts paths currently in that state.
      if( countErrors == 0 && Metrics.isEnabled() )
        Metrics.getPluginCounter( "document.service.buffer.disk.available.percent." + (int) ( lowSpaceErrorPercent * 100 ) + "." + "warned" ).inc();

      // The check happens before the increment, so the warning is logged on the 1st, 11th, 21st
      // and so on consecutive low-space checks.
      if( countErrors++ % 10 != 0 )
        return;

      DrivenLogger.LOG.warn( "low disk space, less than {}% of total space available on partition containing path: {}, change error threshold using: {}",
        (int) ( lowSpaceErrorPercent * 100 ), path, "driven.management.document.service.buffer.disk.available.error.percent" );
      }
    else
      {
      if( countErrors != 0 && Metrics.isEnabled() )
        Metrics.getPluginCounter( "document.service.buffer.disk.available.percent." + (int) ( lowSpaceErrorPercent * 100 ) + "." + "warned" ).dec();

      // Leaving the error band ends its episode, so the next low-space check increments the
      // counter and logs again.
      countErrors = 0;

      if( lowSpaceWarnPercent > 0 && totalSpace * lowSpaceWarnPercent > usableSpace )
        {
        if( countWarnings == 0 && Metrics.isEnabled() )
          Metrics.getPluginCounter( "document.service.buffer.disk.available.percent." + (int) ( lowSpaceWarnPercent * 100 ) + "." + "warned" ).inc();

        // Same throttling as for errors, but logging on the 1st, 101st, 201st and so on check.
        if( countWarnings++ % 100 != 0 )
          return;

        DrivenLogger.LOG.warn( "low disk space, less than {}% of total space available on partition containing path: {}, change warning threshold using: {}",
          (int) ( lowSpaceWarnPercent * 100 ), path, "driven.management.document.service.buffer.disk.available.warn.percent" );
        }
      else
        {
        if( countWarnings != 0 && Metrics.isEnabled() )
          Metrics.getPluginCounter( "document.service.buffer.disk.available.percent." + (int) ( lowSpaceWarnPercent * 100 ) + "." + "warned" ).dec();

        // Space is above both thresholds, so both episodes end and their counts start over.
        countWarnings = 0;
        }
      }
    }
  }
