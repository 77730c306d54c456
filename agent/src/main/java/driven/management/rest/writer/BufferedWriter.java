/*
 * Buffers PutItems in a queue owned by a subclass and uploads them in batches from a daemon
 * flusher thread, while flush gives callers a blocking drain. put archives each item and then
 * enqueues it; the flusher loop calls flushUntilEmpty, which does a one-time handshake and then
 * internalFlush for each batch, marking items done or for retry according to the server response.
 * Network failures double the retry delay up to a cap and record when the failures began, so flush
 * gives up once the server has been unreachable longer than the configured limit. initialize must
 * run before start or flush, because the loops read the retry rules.
 */
package driven.management.rest.writer;

import driven.common.rest.FailoverExhaustedException;
import driven.common.util.ThreadUtil;
import driven.common.util.ThrowableUtil;
import driven.common.util.TimeUtil;
import driven.common.util.logging.DrivenLogger;
import driven.common.util.service.Enablement;
import driven.extension.common.base.Predicate;
import driven.extension.common.collect.Iterables;
import driven.management.rest.DrivenDocumentService;
import driven.management.rest.HandshakeAbortException;
import driven.management.rest.PutItem;
import driven.management.rest.RetryRules;
import driven.management.rest.io.UploadResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class BufferedWriter queues PutItem instances and publishes them to the server from a background thread.
 */
public abstract class BufferedWriter extends ArchivableWriter implements Runnable
  {
  public static final int DEFAULT_BATCH_MAX = 1000;

  public static final String FLUSH_THREAD_NAME = "Buffer-Flusher";
  /**
   * True from construction until start, and true again after stop; while it is set, put rejects
   * items and both flush loops exit.
   */
  private volatile boolean stopFlag; // set before threads are started
  /** Will be set on first successful call to performHandshake */
  private volatile boolean performedHandshake = false;
  /** Object used for synchronizing performHandshake method calls */
  private final Object handshakeLock = new Object();

  /**
   * Set when the subclass queue throws QueueFullException and never reset in this class; callers
   * read it through isQueueIsFull.
   */
  private boolean queueIsFull = false;

  private int maxBatchSize;
  /**
   * Read once at construction; when false, sendError does nothing.
   */
  private boolean enableErrorReporting = Enablement.enablePutErrorSend();

  private RetryRules retryRules;
  /**
   * Current wait between attempts: it starts at the flush delay, doubles on each network or
   * retry-all failure up to getMaxRetryMillis, or takes the retry-after value from the server, and
   * returns to the flush delay once connectivity is restored.
   */
  private long retryMillis;
  /**
   * Serializes flushUntilEmpty, so the flusher thread and a thread calling flush never pull
   * batches or update the timestamp cache at the same time.
   */
  private final Object flushLock = new Object();

  private AtomicBoolean stopFlushThread = new AtomicBoolean( false );
  /**
   * The failure count and the start time of the first failure together describe an outage; both
   * are zero while the connection is healthy, and getConnectionAttemptDuration measures from the
   * start time.
   */
  private AtomicInteger failedConnectionAttempts = new AtomicInteger( 0 );
  private AtomicLong firstFailedConnectStartTime = new AtomicLong( 0 );

  protected BufferedWriter( DrivenDocumentService docService )
    {
    super( docService );
    // The writer stays stopped until start, so a put before start returns false.
    stopFlag = true;
    // Upper bound on the items in one upload, read from config with 1000 as the default.
    maxBatchSize = docService.getDrivenConfig()
      .getIntProperty( "driven.management.document.service.buffer.batch.size.max", DEFAULT_BATCH_MAX );
    }

  public boolean isQueueIsFull()
    {
    return queueIsFull;
    }

  public void initialize( RetryRules retryRules )
    {
    this.retryRules = retryRules;
    // Also resets the backoff, so a fresh set of rules starts from the base flush delay.
    retryMillis = retryRules.getFlushDelay();
    }

  public boolean isStopped()
    {
    return stopFlag;
    }

  public int buffered()
    {
    return sizeOfPendingItemsQueue();
    }

  @Override
  public synchronized void start()
    {
    // The recorder is created before the flag clears, and put is synchronized on the same monitor,
    // so every item accepted after start can be archived.
    super.start();
    stopFlag = false;

    Thread flushThread = new Thread( this, FLUSH_THREAD_NAME );

    // As a daemon, the flusher does not keep the JVM alive, so items still queued at exit are
    // uploaded only if something calls flush.
    flushThread.setDaemon( true );
    flushThread.start();

    DrivenLogger.LOG.debug( "buffer " + FLUSH_THREAD_NAME + " started" );
    }

  @Override
  public synchronized void stop()
    {
    // A repeated call, or a call before start, returns at once.
    if( stopFlag )
      return;

    stopFlag = true;

    DrivenLogger.LOG.debug( "stop called on buffer" );
    // This only signals the flusher loop and does not wait for the thread, so an upload in
    // progress can still be running when the recorder closes.
    stopFlushThread();

    super.stop();
    }

  public void stopFlushThread()
    {
    // Because of getAndSet, the log line appears only once however many callers signal the stop.
    if( !stopFlushThread.getAndSet( true ) )
      DrivenLogger.LOG.debug( "stopping {} thread", FLUSH_THREAD_NAME );
    }

  /**
   * Returns false when the writer is stopped or the queue refuses the item; archiving happens
   * first, so an item can reach the archive and still be refused by a full queue.
   */
  public synchronized boolean put( PutItem item )
    {
    if( stopFlag )
      {
      DrivenLogger.LOG.debug( "{} was put in the publish queue " +
        "but the BufferedWriter is stopped", item.getType() );

      return false;
      }

    recordItem( item );

    return addPutItemToQueueSafe( item );
    }

  /**
   * Turns QueueFullException into a false return and sets queueIsFull; any other exception from
   * the subclass propagates.
   */
  protected boolean addPutItemToQueueSafe( PutItem item )
    {
    try
      {
      return addPutItemToQueue( item );
      }
    catch( QueueFullException exception )
      {
      DrivenLogger.LOG.error( "disabling puts into buffer queue, queue full: {}", exception.getMessage() );

      queueIsFull = true;
      // The queue-full flag is set and the item is refused, so put() returns false to its caller.
      return false;
      }
    }

  /**
   * Subclass hook that stores the item and returns whether it was accepted; it signals a full
   * queue by throwing QueueFullException.
   */
  protected abstract boolean addPutItemToQueue( PutItem item );

  /**
   * Sends a single item straight through the client, bypassing both the queue and the archive;
   * ordinary failures are only logged.
   */
  public synchronized void sendError( PutItem putItem )
    {
    if( !enableErrorReporting )
      return;

    try
      {
      // need to be careful to not push an error, which would then push another error and so on...
      docService.getClient().sendError( putItem );

      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( "successfully pushed error item" );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      // do not want normal exceptions to propagate
      DrivenLogger.LOG.warn( "unable to send error to server", throwable );
      }
    }

  /**
   * Any throwable that escapes the loop is treated as fatal: a GC is requested, the error is
   * logged, the document service is halted, and the throwable is rethrown to end the flusher
   * thread.
   */
  @Override
  public void run()
    {
    try
      {
      runInternal();
      }
    catch( Throwable throwable )
      {
      System.gc();
      DrivenLogger.LOG.error( "{} encountered unrecoverable error", Thread.currentThread().getName(), throwable );

      // Halt the application immediately
      docService.halt();
      throw ThrowableUtil.propagate( throwable );
      }
    }

  public void runInternal()
    {
    // A fresh flag for each run lets a writer started again after stopFlushThread loop again;
    // stopFlushThread then acts on this new instance.
    stopFlushThread = new AtomicBoolean( false );

    // Each run registers another JVM shutdown hook, and at exit that hook only signals the loop to
    // stop; it does not drain the queue.
    Runtime.getRuntime().addShutdownHook( new Thread( "Shutdown-Flush" )
      {
      @Override
      public void run()
        {
        DrivenLogger.LOG.debug( "shutdown hook stopping: {}", Thread.currentThread().getName() );

        stopFlushThread();
        }
      } );

    // Each pass drains with ignoreUnreachable true, so this loop never gives up on an unreachable
    // server; it ends only on stop, the thread flag or an interrupt.
    while( !stopFlag && !stopFlushThread.get() )
      {
      flushUntilEmpty( stopFlushThread, true );

      if( stopFlag || stopFlushThread.get() )
        break;

      if( DrivenLogger.LOG.isTraceEnabled() )
        DrivenLogger.LOG.trace( "{} thread sleeping {}", Thread.currentThread().getName(), TimeUtil.formatDurationFromMillis( retryMillis ) );

      // A false return from safeSleep means the thread was interrupted, which ends the loop.
      if( !ThreadUtil.safeSleep( retryMillis ) )
        {
        if( DrivenLogger.LOG.isDebugEnabled() )
          DrivenLogger.LOG.debug( "{} thread interrupted, queued items size: {}", Thread.currentThread().getName(), sizeOfPendingItemsQueue() );

        break;
        }
      }
    // Items left in the queue when the loop ends stay there for a later flush call.
    if( !isPendingItemsEmpty() )
      DrivenLogger.LOG.debug( "{} thread stopped with queued items: {}", Thread.currentThread().getName(), sizeOfPendingItemsQueue() );
    }

  /** blocks until queue is empty or the server has been unreachable for too long. */
  public boolean flush()
    {
    // Returns true only when the queue is empty on return, including when the writer is already
    // stopped.
    if( stopFlag )
      {
      DrivenLogger.LOG.debug( "flush called on stopped writer" );

      return isPendingItemsEmpty();
      }

    if( isPendingItemsEmpty() )
      return true;

    // even though calling flush, if the client has never established connectivity
    // with the server, skip it. fail-fast.
    if( !docService.getClient().hasSuccessfulCommunication() && retryRules.getExitWhenAlwaysUnreachable() )
      {
      String hosts = docService.getDrivenConfig().getHosts();

      DrivenLogger.LOG.warn( "flush skipped, unable to connect with host(s): {}, retry attempts: {}, for: {}, items remaining in queue: {}",
        hosts, failedConnectionAttempts.get(), TimeUtil.formatDurationFromMillis( getConnectionAttemptDuration() ), sizeOfPendingItemsQueue() );
      }
    else
      {
      // A new flag that nothing sets means this drain ends only on stop, an empty queue, an
      // interrupt or going past maxServerUnreachable, because ignoreUnreachable is false.
      boolean successful = flushUntilEmpty( new AtomicBoolean( false ), false );

      if( !successful )
        {
        String hosts = docService.getDrivenConfig().getHosts();

        DrivenLogger.LOG.warn( "flush completed prematurely, prolonged network errors with host(s): {}, retry attempts: {}, for: {}, items remaining in queue: {}",
          hosts, failedConnectionAttempts.get(), TimeUtil.formatDurationFromMillis( getConnectionAttemptDuration() ), sizeOfPendingItemsQueue() );
        }
      }

    return isPendingItemsEmpty();
    }

  protected boolean flushUntilEmpty( AtomicBoolean stopFlush, boolean ignoreUnreachable )
    {
    long maxServerUnreachable = retryRules.getMaxServerUnreachable();

    if( DrivenLogger.LOG.isDebugEnabled() )
      DrivenLogger.LOG.debug( "flushUntilEmpty called with, ignoreUnreachable: {}, maxServerUnreachable: {}", ignoreUnreachable, maxServerUnreachable );

    // synchronized so the buffer isn't trying to read/update cache at the same time.
    // used with first ts caching
    synchronized( flushLock )
      {
      // Continues while the writer runs and the queue has items, as long as either unreachability
      // is ignored or the outage is shorter than the limit; for example, with a limit of 60000 ms
      // and a first failure 61000 ms ago, the loop ends.
      while( !stopFlag && !stopFlush.get() && !isPendingItemsEmpty() &&
        ( ignoreUnreachable || getConnectionAttemptDuration() < maxServerUnreachable ) )
        {
        // If the handshake fails, internalFlush is skipped and the failure count, already
        // incremented, drives the return or the sleep below.
        if( performHandshake() )
          internalFlush();

        if( failedConnectionAttempts.get() != 0 )
          {
          // The flusher thread returns at the first failure and does its backoff sleep in
          // runInternal, while a caller of flush sleeps here and retries until the time limit.
          if( ignoreUnreachable && failedConnectionAttempts.get() != 0 )
            return false;

          if( !ThreadUtil.safeSleep( retryMillis ) )
            {
            if( DrivenLogger.LOG.isDebugEnabled() )
              DrivenLogger.LOG.debug( "{} thread interrupted, queued items size: {}", Thread.currentThread().getName(), sizeOfPendingItemsQueue() );

            break;
            }
          }
        }

      // With no outage the duration is 0, so any non-negative limit gives true; false means the
      // drain gave up on an unreachable server.
      return getConnectionAttemptDuration() <= maxServerUnreachable;
      }
    }

  private long getConnectionAttemptDuration()
    {
    // A zero start time means no outage is in progress.
    if( firstFailedConnectStartTime.get() == 0 )
      return 0;

    return System.currentTimeMillis() - firstFailedConnectStartTime.get();
    }

  /**
   * Uses double-checked locking: the volatile flag skips the lock after the first success, and the
   * second check inside the lock stops a waiting thread from repeating a handshake that just
   * succeeded. It returns false only on FailoverExhaustedException, and HandshakeAbortException
   * and other errors propagate. Nothing in this class resets the flag, so after one success no
   * further handshake is attempted.
   */
  public boolean performHandshake()
    {
    // For performance reasons check this before attempting to synchronize
    if( performedHandshake )
      return true;

    // synchronization necessary so two threads don't corrupt
    // each others http headers
    synchronized( handshakeLock )
      {
      // If someone obtained lock and performed handshake
      // we don't have to do it again
      if( performedHandshake )
        return true;

      long startTime = System.currentTimeMillis();

      try
        {
        docService.getClient().performHandshake();

        long duration = System.currentTimeMillis() - startTime;

        if( DrivenLogger.LOG.isDebugEnabled() )
          DrivenLogger.LOG.debug( "successful handshake in: {}", TimeUtil.formatDurationFromMillis( duration ) );

        // A successful handshake after failures ends the outage, which resets the counters and the
        // retry delay.
        if( failedConnectionAttempts.get() > 0 )
          {
          int failedAttempts = failedConnectionAttempts.get();
          String attemptDuration = TimeUtil.formatDurationFromMillis( getConnectionAttemptDuration() );

          DrivenLogger.LOG.info( "connectivity restored after: {}, attempts: {}, successful handshake", attemptDuration, failedAttempts );

          resetConnectionAttempt();
          }
        }
      catch( FailoverExhaustedException exception )
        {
        // Counted as a network failure, so the retry delay doubles and the outage clock starts if
        // it is not already running.
        incrementAndLogConnectionFailure( startTime, exception, "handshaking with" );

        return false;
        }
      catch( HandshakeAbortException exception )
        {
        DrivenLogger.LOG.warn( "Remote command to shutdown", exception );

        throw exception;
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );

        //Network communication failure will throw a FailOverExhaustedException instead of IOException
        DrivenLogger.LOG.warn( "failed attempt to perform handshake, unknown error", throwable );

        throw ThrowableUtil.propagate( throwable );
        }

      performedHandshake = true;

      return true;
      }
    }

  /**
   * publishes the next batch of queued items to the server.
   */
  private boolean internalFlush()
    {
    long startTime = System.currentTimeMillis();
    Collection<PutItem> putItems;

    try
      {
      putItems = getItemsToBeFlushed( maxBatchSize );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      DrivenLogger.LOG.warn( "failed attempt to read buffer", throwable );

      throw ThrowableUtil.propagate( throwable );
      }

    // The batch goes through the timestamp cache of the document service before sending;
    // flushLock, held by the caller, keeps this step in order with the success updates below.
    updateFromTimestampCache( putItems );

    UploadResponse response;

    try
      {
      response = docService.getClient().send( putItems );

      long duration = System.currentTimeMillis() - startTime;

      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( "uploaded items: {}, in: {}", putItems.size(), TimeUtil.formatDurationFromMillis( duration ) );

      // Only a complete success ends an outage; a partial success leaves the failure counters
      // unchanged.
      if( response.retryNone() && failedConnectionAttempts.get() > 0 )
        {
        int failedAttempts = failedConnectionAttempts.get();
        String attemptDuration = TimeUtil.formatDurationFromMillis( getConnectionAttemptDuration() );

        DrivenLogger.LOG.info( "connectivity restored after: {}, attempts: {}, successfully uploaded queued items: {}",
          attemptDuration, failedAttempts, putItems.size() );

        resetConnectionAttempt();
        }
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      // Every item in the batch is marked for retry before the exception type is checked, so the
      // batch is returned to the queue whether the error is retried or rethrown.
      markAllItemsForRetry( putItems );

      // network failures are retried later, anything else is rethrown
      if( throwable instanceof FailoverExhaustedException || throwable instanceof IOException )
        {
        incrementAndLogConnectionFailure( startTime, throwable, "publishing to" );

        return isPendingItemsEmpty();
        }

      DrivenLogger.LOG.warn( "failed attempt to publish data, unknown error", throwable );

      throw ThrowableUtil.propagate( throwable );
      }

    try
      {

      // A retryNone response records success for every item and clears the batch, retryAll
      // requeues everything and backs off, and retrySome records success only for items whose keys
      // appear in the result and hands that result to markSomeItemsForRetry.
      if( response.retryNone() )
        {
        updateAllSuccessfulTimestamps( putItems );
        markAllItemsNoRetry( putItems );
        }
      else if( response.retryAll() )
        {
        markAllItemsForRetry( putItems );

        // A positive retry-after from the server wins; otherwise the delay doubles up to the cap,
        // so 4000 ms with an 8000 ms cap becomes 8000 and then stays at 8000.
        retryMillis = response.getRetryAfterMillis() > 0 ? response.getRetryAfterMillis() : Math.min( retryRules.getMaxRetryMillis(), ( retryMillis * 2 ) );

        // only set the failed start time if not already set
        firstFailedConnectStartTime.compareAndSet( 0, startTime );
        failedConnectionAttempts.incrementAndGet();

        String activeHost = docService.getClient().getActiveHost();
        // Rotates the client to another host for the next attempt; the host in the log is the one
        // that failed, read before the rotation.
        boolean rotatedHosts = docService.getClient().rotateActiveHost();

        int failedAttempts = failedConnectionAttempts.get();
        String attemptDuration = TimeUtil.formatDurationFromMillis( getConnectionAttemptDuration() );
        String retryWait = TimeUtil.formatDurationFromMillis( retryMillis );
        int pendingSize = sizeOfPendingItemsQueue();

        DrivenLogger.LOG.warn(
          "server errors prevented data from publishing to server: {}, rotated host: {}, attempts: {}, for: {}, will try again in {}, remaining queued items: {}",
          activeHost, rotatedHosts, failedAttempts, attemptDuration, retryWait, pendingSize );
        }
      else if( response.retrySome() )
        {
        updateSomeSuccessfulTimestamps( response.getResult(), putItems );
        markSomeItemsForRetry( response.getResult(), putItems );

        // Falls back to [unknown] in the log when the service has no client.
        String hosts = docService.getClient() == null ? "[unknown]" : docService.getClient().getActiveHost();
        int numItemsReceived = response.getNumItemsReceived();
        int numItemsRetry = response.getNumItemsRetry();
        int pendingSize = sizeOfPendingItemsQueue();

        DrivenLogger.LOG.warn( "server was unable to successfully store all items: {}, requested: {}, to retry: {}, remaining queued items: {}",
          hosts, numItemsReceived, numItemsRetry, pendingSize );
        }
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      DrivenLogger.LOG.warn( "failed attempt to clear published data from buffer", throwable );

      throw ThrowableUtil.propagate( throwable );
      }

    return isPendingItemsEmpty();
    }

  /**
   * Clears the outage state and returns the delay to the base flush delay; it runs after a
   * successful handshake or a complete upload.
   */
  private void resetConnectionAttempt()
    {
    retryMillis = retryRules.getFlushDelay();
    firstFailedConnectStartTime.set( 0 );
    failedConnectionAttempts.set( 0 );
    }

  private void incrementAndLogConnectionFailure( long startTime, Throwable throwable, String action )
    {
    // Doubles the delay up to getMaxRetryMillis in the same way as a retryAll response, but
    // without any retry-after value from a server.
    retryMillis = Math.min( retryRules.getMaxRetryMillis(), ( retryMillis * 2 ) );

    // only set the failed start time if not already set
    firstFailedConnectStartTime.compareAndSet( 0, startTime );

    int failedAttempts = failedConnectionAttempts.incrementAndGet();
    long connectionAttemptDuration = getConnectionAttemptDuration();
    String attemptDuration = TimeUtil.formatDurationFromMillis( connectionAttemptDuration );
    String retryWait = TimeUtil.formatDurationFromMillis( retryMillis );
    int pendingSize = sizeOfPendingItemsQueue();
    String hosts = docService.getDrivenConfig().getHosts();
    // Shows the time left before flush gives up, never below 0; for example, a limit of 300000 ms
    // after 120000 ms of outage leaves 180000 ms, and a negative limit is reported as
    // indefinitely.
    long remainingDuration = Math.max( 0, retryRules.getMaxServerUnreachable() - connectionAttemptDuration );
    String remainingTime = retryRules.getMaxServerUnreachable() < 0 ? "indefinitely" : TimeUtil.formatDurationFromMillis( remainingDuration );

    DrivenLogger.LOG.warn(
      "network errors prevented data from " + action + " server(s): {}, attempts: {}, unreachable for: {}, next attempt in {}, remaining attempt duration after shutdown: {}, remaining queued items: {}",
      hosts, failedAttempts, attemptDuration, retryWait, remainingTime, pendingSize, throwable );
    }

  private void updateFromTimestampCache( Collection<PutItem> putItems )
    {
    docService.updatePutItemsOrCacheWithTs( putItems );
    }

  private void updateSomeSuccessfulTimestamps( List<String> result, Collection<PutItem> putItems )
    {
    // The result keys go into a set for quick lookup, and only the batch items whose map key is in
    // that set reach the success update.
    final Set<String> set = new HashSet<>( result );

    Iterable<PutItem> filtered = Iterables.filter( putItems, new Predicate<PutItem>()
      {
      @Override
      public boolean apply( PutItem input )
        {
        return set.contains( input.getMapKey() );
        }
      } );

    docService.updateTsCacheSuccess( filtered );
    }

  private void updateAllSuccessfulTimestamps( Collection<PutItem> putItems )
    {
    docService.updateTsCacheSuccess( putItems );
    }

  /**
   * Queue operations that subclasses supply: getItemsToBeFlushed returns up to batchSize items,
   * and uploaded batches come back through the mark methods according to the server outcome.
   */
  protected abstract boolean isPendingItemsEmpty();

  protected abstract Collection<PutItem> getItemsToBeFlushed( int batchSize );

  protected abstract void markAllItemsNoRetry( Collection<PutItem> putItems );

  protected abstract void markSomeItemsForRetry( List<String> result, Collection<PutItem> putItems );

  protected abstract void markAllItemsForRetry( Collection<PutItem> putItems );

  protected abstract int sizeOfPendingItemsQueue();

  }
