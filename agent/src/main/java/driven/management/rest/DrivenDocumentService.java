/*
 * Provides the plugin's document service, which serializes Cascading state objects into PutItems,
 * queues them in a disk ring or in-memory buffer and uploads them through a REST or archive-only
 * client. setProperties must run first: it fills the properties and the cached versions and API
 * key that later steps read. startService then builds serialization, buffer and client, performs
 * the handshake and sets enabled, after which put() accepts items. Graceful stop flushes the
 * buffer before shutting down the client. halt() drops queued items and stops for good, and is
 * taken on serialization or buffer errors. The volatile flags enabled and halted are shared with
 * put() callers and with metric gauges.
 */
package driven.management.rest;

import cascading.property.AppProps;
import cascading.property.PropertyUtil;
import cascading.util.ShutdownUtil;
import cascading.util.Version;

import driven.DrivenException;
import driven.common.metrics.Metrics;
import driven.common.property.DrivenPluginProps;
import driven.common.property.DrivenProtocolProps;
import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.common.rest.RESTClient;
import driven.common.util.StringUtil;
import driven.common.util.ThreadUtil;
import driven.common.util.ThrowableUtil;
import driven.common.util.TimeUtil;
import driven.common.util.logging.DrivenLogger;
import driven.common.util.property.DrivenPropUtil;
import driven.common.util.service.Enablement;
import driven.fasterxml.jackson.databind.ObjectMapper;
import driven.management.json.JsonSerialization;
import driven.management.json.SerializationException;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolPluginActionHandler;
import driven.management.rest.io.BulkUploadClient;
import driven.management.rest.io.NullUploadClient;
import driven.management.rest.message.ErrorMessage;
import driven.management.rest.message.ProcessingErrorMessage;
import driven.management.rest.message.PutItemErrorMessage;
import driven.management.rest.writer.BufferedWriter;
import driven.management.rest.writer.QueueFullException;
import driven.management.rest.writer.UnsupportedWriterException;
import driven.management.rest.writer.disk.ring.RingBufferedWriter;
import driven.management.rest.writer.memory.MemoryBufferedWriter;
import driven.management.service.CommonDrivenDocumentService;
import driven.management.state.HeartbeatTimer;
import driven.management.state.StateChangeManager;
import driven.management.util.VersionUtil;
import driven.metrics.Counter;
import driven.metrics.Gauge;
import driven.metrics.Meter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class DrivenDocumentService extends CommonDrivenDocumentService implements ProtocolPluginActionHandler
  {
    /**
     * Holds only the most recent hook; each service that registers overwrites it, and
     * hasShutdownFlag/isInShutdown treat any non-null value as a registered hook.
     */
    private static ShutdownUtil.Hook shutdownHook; // static to track any service
    /**
     * Set to true only by the shutdown hook; stays false when the JVM stops without running the
     * hook.
     */
    private static boolean inShutdown = false;
    /**
     * Every constructed service is appended here and this class never removes one;
     * blockTillFlushEmpty uses only element 0.
     */
    protected static List<DrivenDocumentService> instances = new LinkedList<DrivenDocumentService>();
    private Meter bufferFullRequest;
    private Meter itemPutSuccessful;
    private Counter itemPutFailure;

    private Counter errorItemPutSuccessful;
    private Counter errorItemPutFailed;

    private boolean putErrorsEnabled;

    protected final DrivenPluginConfig drivenPluginConfig;
    protected final ProtocolConfigProvider protocolConfigProvider;
    protected final StateChangeManager stateChangeManager;
    protected final ObjectMapper objectMapper;
    protected Properties properties;
    protected JsonSerialization serialization;
    protected BulkUploadClient client;
    protected BufferedWriter buffer;
    /**
     * Volatile because put() reads it without holding the lock and the gauge reads it from the
     * metrics thread; it becomes true only as the last step of a successful doStartService.
     */
    private volatile boolean enabled;
    /**
     * Becomes true only at the end of halt(); nothing in this class clears it, so a halted service
     * ignores later halt calls.
     */
    private volatile boolean halted;

    /**
     * Cached from the config in setProperties and stamped onto every regular PutItem; it stays
     * null until setProperties runs.
     */
    private String pluginVersion;
    private String messagingProtocolVersion;
    private String apiKey;

    /**
     * Same as the three-argument form with a null API key.
     */
    public static void configure( Map<Object, Object> properties, String hosts )
      {
      configure( properties, hosts, null );
      }

    /** Allows for the manual configuration of the document service for in process use. */
    public static void configure( Map<Object, Object> properties, String hosts, String apiKey )
      {
      // Sets the service class names for both Cascading 2 and Cascading 3, so one property map
      // serves either runtime.
      PropertyUtil.setProperty( properties, "cascading.management.document.service.classname", "driven.management.cascading2.rest.DrivenDocumentService" );

      PropertyUtil.setProperty( properties, "cascading3.management.document.service.classname", "driven.management.cascading3.rest.DrivenDocumentService" );

      PropertyUtil.setProperty( properties, "driven.management.document.service.hosts", hosts );
      PropertyUtil.setProperty( properties, "driven.management.document.service.apikey", apiKey );
      }

    public DrivenDocumentService()
      {
      // The gauges read the live flags each time they are sampled, so they track start, stop and
      // halt without further updates.
      Metrics.registerPluginGauge( "document.service.enabled", new Gauge<Integer>()
            {
            @Override
            public Integer getValue()
              {
              return isEnabled() ? 1 : 0;
              }
            } );

      Metrics.registerPluginGauge( "document.service.halted", new Gauge<Integer>()
            {
            @Override
            public Integer getValue()
              {
              return halted ? 1 : 0;
              }
            } );

      bufferFullRequest = Metrics.getPluginMeter( "document.service.buffer.full.requested" );
      itemPutSuccessful = Metrics.getPluginMeter( "document.service.put.succeeded" );
      itemPutFailure = Metrics.getPluginCounter( "document.service.put.failed" );

      errorItemPutSuccessful = Metrics.getPluginCounter( "document.service.error.put.succeeded" );
      errorItemPutFailed = Metrics.getPluginCounter( "document.service.error.put.failed" );

      // Read once at construction; later changes to the enablement do not affect sendError on this
      // instance.
      putErrorsEnabled = Enablement.enablePutErrorSend();

      drivenPluginConfig = new DrivenPluginConfig();

      protocolConfigProvider = new ProtocolConfigProvider();

      stateChangeManager = new StateChangeManager( protocolConfigProvider );

      objectMapper = new ObjectMapper();

      this.enabled = false;
      this.halted = false;

      // Registration happens on construction, before any start, so blockTillFlushEmpty can find a
      // service that was never started.
      instances.add( this );
      }

    protected abstract JsonSerialization createSerialization();

    public Map<Object, Object> getProperties()
      {
      return properties;
      }

    @Override
    public void setProperties( Map<Object, Object> properties )
      {
      // Keeps a translated copy; the caller's map is still read below for the configurable
      // protocol keys.
      this.properties = DrivenPropUtil.translate( properties );

      drivenPluginConfig.setOverrideProperties( this.properties );

      // Runs after the override properties are set, so logging flags supplied by the caller take
      // effect.
      setLogLevel();

      DrivenLogger.LOG.debug( "configuring service with: {}", drivenPluginConfig );

      // Writes the resolved versions back into the translated properties so later readers of
      // getProperties see them.
      this.properties.setProperty( "driven.management.document.service.messaging.protocol.version", drivenPluginConfig.getMessagingProtocolVersion() );

      this.properties.setProperty( "driven.management.document.service.plugin.version", drivenPluginConfig.getPluginVersion() );

      // test for updated from defaults by client application

      for( String key : DrivenProtocolProps.CONFIGURABLE_PROPERTIES )
        {
        // Reads from the caller's original map, not the translated copy; only keys the caller
        // supplied are passed to the config.
        String messagingProperty = PropertyUtil.getProperty( properties, key );
        if( messagingProperty != null )
          drivenPluginConfig.setUnsetProperty( key, messagingProperty );
        }

      // The default protocol config is published only after the overrides above are applied, so
      // the state change manager and heartbeat use the final values.
      protocolConfigProvider.set( drivenPluginConfig.getDefaultProtocolConfig() );

      pluginVersion = drivenPluginConfig.getPluginVersion();
      messagingProtocolVersion = drivenPluginConfig.getMessagingProtocolVersion();
      // These cached values are what getPutItem stamps on items; calling setProperties again
      // replaces them for later items.
      apiKey = drivenPluginConfig.getApiKey();
      }

    public void setLogLevel()
      {
      boolean loggingDisabled = drivenPluginConfig.getLoggingDisabled();
      boolean loggingDebug = drivenPluginConfig.getLoggingDebug();
      boolean loggingForced = drivenPluginConfig.getLoggingForced();

      // Only a logger still in its default state is initialized, so the first service configured
      // decides the logging setup for the process.
      if( DrivenLogger.isDefault() )
        DrivenLogger.initLogger( "driven-plugin", loggingDisabled, loggingDebug, loggingForced );
      }

    public DrivenPluginConfig getDrivenConfig()
      {
      return drivenPluginConfig;
      }

    @Override
    public boolean isEnabled()
      {
      return enabled;
      }

    @Override
    public synchronized void startService()
      {
      // A disabled config leaves the service unstarted with no buffer or client, so put() returns
      // at its enabled check.
      if( drivenPluginConfig.getServiceDisabled() )
        {
        enabled = false;
        return;
        }

      try
        {
        // A failure here has already halted and been wrapped by doStartService; halting again is a
        // no-op because halted is set.
        doStartService();
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );
        DrivenLogger.LOG.error( "could not start service so it will be disabled.", throwable );
        halt();
        }
      }

    protected void doPreStartServiceChecks()
      {
      }

    public void doStartService()
      {
      // Once a client exists, later calls return at once; after destroyClient clears the client, a
      // new call builds everything again.
      if( client != null )
        return;

      doPreStartServiceChecks();

      try
        {
        // Reporters start before anything that can fail, so doStopService's shutdownAllReporters
        // also covers a failed start.
        Reporters.enableReporters( drivenPluginConfig );

        // Serialization is created before the buffer and client because put() and error reporting
        // need it as soon as enabled is set.
        serialization = createSerialization();

        createBuffer();

        client = getUploadClient();

        // Only a stopped buffer is started here, so a buffer that is already running is not
        // started twice.
        if( buffer.isStopped() )
          {
          DrivenLogger.LOG.info( "starting service for Cascading {}, sending telemetry to {} from plugin {}", Version.getReleaseFull(), drivenPluginConfig.getHosts(), getClass().getProtectionDomain().getCodeSource().getLocation().getPath() );
          buffer.start();
          }

        // The handshake runs after the buffer starts, because buffer.performHandshake drives it
        // and its listener may start the heartbeat or halt.
        performHandshake();

        registerShutdownHook();

        // Set last, so put() refuses items until every step above has succeeded.
        enabled = true;
        }
      catch( Throwable throwable )
        {
        DrivenLogger.LOG.error( "unable to start document service", throwable );

        // Halting before the rethrow stops any buffer already created and releases a client that
        // was built.
        halt();

        ThrowableUtil.propagateIfVME( throwable );

        throw new DrivenException( "document service failed at startup", throwable );
        }
      }

    /**
     * The listener reacts to the handshake result: success starts the heartbeat timer, a
     * server-directed shutdown halts the service.
     */
    protected void performHandshake()
      {
      client.addHandshakeListener( new RESTClient.HandshakeListener()
            {
            @Override
            public void success()
              {
              startHeartBeatTimer();
              }

            @Override
            public void shutdown()
              {
              halt();
              }
            } );

      buffer.performHandshake();
      }

    protected void startHeartBeatTimer()
      {
      // The frequency is read when the handshake succeeds, so it reflects the protocol config
      // current at that time.
      HeartbeatTimer.startTimer( protocolConfigProvider.get().getAppHeartbeatFrequency() );
      }

    @Override
    public synchronized void stopService()
      {
      doStopService();
      }

    public synchronized void halt()
      {
      if( halted )
        return;

      DrivenLogger.LOG.error( "stopping driven document service, items will not be published or queued, any existing queued items will be discarded" );

      // The buffer is stopped before doStopService, whose flush runs only when buffer.isStopped()
      // is false, so queued items are discarded rather than flushed, as the log above states.
      if( buffer != null )
        buffer.stop();

      doStopService();

      halted = true;
      }

    /**
     * Graceful stop. Only an enabled service, or one whose start failed after its client was made,
     * does any work, and enabled is cleared first so concurrent put() calls stop adding items. The
     * flush thread is stopped before the final flush so the two do not drain the buffer
     * concurrently.
     */
    public synchronized void doStopService()
      {
      // A client left over from a failed start still lets this run, so it is shut down even though
      // enabled was never set.
      if( !enabled && client == null )
        return;

      long start = System.currentTimeMillis();

      enabled = false;

      DrivenLogger.LOG.debug( "stop document service requested" );

      // The heartbeat is cancelled before the flush so no heartbeat overlaps the final upload.
      HeartbeatTimer.cancelTimer();

      if( !buffer.isStopped() )
        {
        DrivenLogger.LOG.debug( "flushing buffer to server, buffered items: {}", buffer.buffered() );

        buffer.stopFlushThread();

        boolean allFlushed = buffer.flush();

        if( !allFlushed )
          DrivenLogger.LOG.warn( "document service stopped with {} unpublished items in queue", buffer.buffered() );

        buffer.stop();
        }

      // Checked because a halt during startup may run before any client is built.
      if( client != null )
        destroyClient();

      Reporters.shutdownAllReporters(); // shutdown all known reporters

      // The shutdown state is reported only when a hook is registered or the Cascading shutdown
      // property is set; otherwise only the duration is logged.
      if( hasShutdownFlag() )
        DrivenLogger.LOG.info( "document service stopped during jvm shutdown: {}, duration: {}", isInShutdown(), TimeUtil.formatDurationFromMillis( System.currentTimeMillis() - start ) );
      else
        DrivenLogger.LOG.info( "document service stopped, duration: {}", TimeUtil.formatDurationFromMillis( System.currentTimeMillis() - start ) );
      }

    protected void destroyClient()
      {
      try
        {
        // Cleared here too, so put() stops accepting items even when this is called outside
        // doStopService.
        enabled = false;

        // If shutdown throws, the error is logged and the client reference is kept, so a later
        // doStopService tries again.
        client.shutdown();

        client = null; // one time use
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );

        DrivenLogger.LOG.error( throwable.getMessage(), throwable );
        }
      }

    public void createBuffer()
      {
      // create the appropriate buffer for storing items to be set back to the server

      boolean useInMemoryBuffer = drivenPluginConfig.getBooleanProperty( "driven.management.document.service.buffer.memory.enabled", false );

      // The disk ring buffer is the default; the in-memory buffer is used only when the memory
      // property is true or the ring writer is unsupported.
      buffer = createBufferInternal( useInMemoryBuffer );

      // Retry rules are built from the translated properties, so setProperties must have run
      // first.
      if( buffer != null )
        buffer.initialize( new RetryRules( properties ) );

      if( Metrics.isEnabled() )
        {
        // Any writer that is not a MemoryBufferedWriter is counted as a ring buffer.
        if( buffer instanceof MemoryBufferedWriter )
          Metrics.getPluginCounter( "document.service.buffer.memory" ).inc();
        else
          Metrics.getPluginCounter( "document.service.buffer.ring" ).inc();
        }
      }

    protected BufferedWriter createBufferInternal( boolean useInMemoryBuffer )
      {
      // The low-memory warning is given only for the in-memory path, including the fallback taken
      // after a ring failure.
      if( useInMemoryBuffer )
        {
        warnOnLowMemory();

        return new MemoryBufferedWriter( this );
        }

      try
        {
        return new RingBufferedWriter( this );
        }
      catch( UnsupportedWriterException exception )
        {
        DrivenLogger.LOG.warn( "unable to use disk buffer: {}, attempting in memory buffer", exception.getMessage() );
        // The recursive call passes true, so it returns a MemoryBufferedWriter directly and
        // recurses at most once.
        return createBufferInternal( true );
        }
      }

    protected BulkUploadClient getUploadClient() throws Exception
      {
      // In archive-only mode no server connection is made; a missing archive dir is logged as an
      // error but still yields the null client, so nothing is sent or archived.
      if( drivenPluginConfig.getArchiveOnly() )
        {
        String path = drivenPluginConfig.getArchiveDir();

        if( StringUtil.isEmpty( path ) )
          DrivenLogger.LOG.error( "property: {}, was set to true, but no archive path was set using property: {}, no data will be sent to Driven Server or archived locally", "driven.management.document.service.archive.only", "driven.management.document.service.archive.dir" );
        else
          DrivenLogger.LOG.info( "property: {}, was set to true, with archive path: {}, no data will be sent to Driven Server", "driven.management.document.service.archive.only", path );

        return new NullUploadClient( AppProps.getApplicationID( properties ), drivenPluginConfig, this );
        }

      String hosts = drivenPluginConfig.getHosts();
      // Host randomizing defaults to true, so failover order varies between clients unless it is
      // turned off.
      boolean randomizeHosts = drivenPluginConfig.getBooleanProperty( "driven.management.document.service.hosts.randomize", true );
      int socketTimeout = drivenPluginConfig.getIntProperty( "driven.management.document.service.socket.timeout", DrivenPluginProps.DEFAULT_SOCKET_TIMEOUT );
      int connectionTimeout = drivenPluginConfig.getIntProperty( "driven.management.document.service.connection.timeout", DrivenPluginProps.DEFAULT_CONNECTION_TIMEOUT );

      // The service passes itself to the client, which lets the client call back as the protocol
      // action handler.
      return new BulkUploadClient( new FailoverHosts( hosts, randomizeHosts ),
        new FailoverHttpClient( socketTimeout, connectionTimeout ),
        AppProps.getApplicationID( properties ),
        drivenPluginConfig,
        protocolConfigProvider,
        this );
      }

    @Override
    public boolean supportsFind()
      {
      return false;
      }

    @Override
    public void handleProtocolAction( ProtocolPluginAction action )
      {
      // A null action is ignored; an action other than fail or upgrade is only logged.
      if( action != null )
        {
        DrivenLogger.LOG.info( "plugin protocol action: '{}'", action );

        if( action.equals( ProtocolPluginAction.fail ) )
          {
          DrivenLogger.LOG.error( "==========================================================================================================" );
          DrivenLogger.LOG.error( "UPGRADE DRIVEN PLUGIN TO NEWEST VERSION" );
          DrivenLogger.LOG.error( "Plugin version {} is incompatible with Driven server at {}", VersionUtil.getPluginVersion(), getDrivenConfig().getHosts() );
          DrivenLogger.LOG.error( "Driven Plugin is directed to exit application by Driven Server configuration policy due to incompatibility" );
          DrivenLogger.LOG.error( "Calling System.exit( -1 ) now!" );
          DrivenLogger.LOG.error( "==========================================================================================================" );
          // Terminates the whole JVM, not just the plugin, as the server's policy requires.
          System.exit( -1 );
          }

        if( action.equals( ProtocolPluginAction.upgrade ) )
          {
          DrivenLogger.LOG.error( "==========================================================================================================" );
          DrivenLogger.LOG.error( "UPGRADE DRIVEN PLUGIN TO NEWEST VERSION" );
          DrivenLogger.LOG.error( "Plugin version {} is incompatible with Driven server at {}", VersionUtil.getPluginVersion(), getDrivenConfig().getHosts() );
          DrivenLogger.LOG.error( "Data will likely be rejected by Driven Server until the Driven Plugin is updated to the latest" );
          DrivenLogger.LOG.error( "==========================================================================================================" );
          }
        }
      }

    @Override
    public void put( String key, Object object )
      {
      // The debug line calls getClass on the object, so this path expects a non-null object.
      if( !isEnabled() )
        {
        if( DrivenLogger.LOG.isDebugEnabled() )
          DrivenLogger.LOG.debug( "document service put called after shutdown, type: {}, class: {}, id: {} ", serialization == null ? null : serialization.getDocumentType( object ), object.getClass().getName(), key );

        return;
        }

      try
        {
        // Objects that the state change manager reports as ignorable are dropped before their type
        // is looked up.
        if( stateChangeManager.ignore( key, object ) )
          return;

        // Any error from the typed put below is caught here and logged, so a caller of this
        // overload gets only errors that propagateIfVME passes on.
        put( serialization.getDocumentType( object ), key, object );
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );
        DrivenLogger.LOG.error( "an exception has occurred trying to put a new object with key {} in the publish queue", key, throwable );
        }
      }

    @Override
    public void put( String drivenDocumentType, String key, Object object )
      {
      if( !isEnabled() )
        {
        if( DrivenLogger.LOG.isDebugEnabled() )
          DrivenLogger.LOG.debug( "document service put called after shutdown, type: {}, class: {}, id: {} ", drivenDocumentType, object.getClass().getName(), key );

        return;
        }

      // Guards against items arriving after enabled was read but before or after the client
      // existed; the warning appears only while still enabled.
      if( client == null ) // protect against uninitialized state
        {
        if( isEnabled() )
          DrivenLogger.LOG.warn( "driven document service prematurely shutdown" );

        return;
        }

      // Listeners are notified before serialization, so they see items even when serialization
      // then fails and halts the service.
      fireListeners( drivenDocumentType, key, object );

      PutItem putItem;

      try
        {
        putItem = getPutItem( drivenDocumentType, key, object );
        }
      catch( SerializationException exception )
        {
        if( Metrics.isEnabled() )
          Metrics.getPluginCounter( "document.service.serialization.error" ).inc();

        String message = String.format( "halting document service, json serialization error for type: %s, class: %s", drivenDocumentType, object.getClass().getName() );

        DrivenLogger.LOG.error( message, exception );

        // The error is reported straight to the server before halting, since halt stops the buffer
        // that normal items go through.
        sendError( exception, drivenDocumentType, key, getScopeType( object ), message );

        halt();
        return;
        }
      catch( OutOfMemoryError error )
        {
        // Halts first so the buffer is stopped before the error is passed to propagateIfVME.
        halt();

        ThrowableUtil.propagateIfVME( error );
        return;
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );

        String message = String.format( "halting document service, unknown error serializing type: %s, class: %s", drivenDocumentType, object.getClass().getName() );

        DrivenLogger.LOG.error( message, throwable );

        sendError( throwable, drivenDocumentType, key, getScopeType( object ), message );

        halt();
        return;
        }

      // A false result means the item was dropped or the service halted; it is logged and put()
      // returns normally.
      boolean status = putItemInBuffer( putItem );

      if( !status )
        DrivenLogger.LOG.warn( "unable to put item in buffer, type: {}, class: {}, id: {}", putItem.getType(), putItem.getScopeType(), putItem.getKey() );

      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( "total items in buffer: {}", buffer.buffered() );
      }

    protected boolean putItemInBuffer( PutItem putItem )
      {
      try
        {
        // A full queue drops only this item and marks the meter; it does not halt, unlike a
        // QueueFullException thrown during the put.
        if( buffer.isQueueIsFull() )
          {
          if( Metrics.isEnabled() )
            bufferFullRequest.mark();

          if( DrivenLogger.LOG.isDebugEnabled() )
            DrivenLogger.LOG.debug( "buffer is full, dropping item, type: {}, class: {}, id: {}", putItem.getType(), putItem.getScopeType(), putItem.getKey() );

          return false;
          }

        updatePutItemWithTs( putItem );

        // A false return from the buffer is reported as failure without touching the failure
        // counters.
        boolean success = buffer.put( putItem );

        if( !success )
          return false;

        if( Metrics.isEnabled() )
          {
          itemPutSuccessful.mark();
          // The per-type meter name embeds the document type, e.g. type Flow gives
          // document.Flow.put.successful.
          Metrics.getPluginMeter( "document." + putItem.getType() + ".put.successful" ).mark();
          }

        return true;
        }
      catch( OutOfMemoryError error )
        {
        halt();

        ThrowableUtil.propagateIfVME( error );
        }
      catch( QueueFullException exception )
        {
        // Unlike the pre-check above, a full queue found during the put stops the whole service.
        halt();
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );

        if( Metrics.isEnabled() )
          {
          itemPutFailure.inc();
          Metrics.getPluginCounter( "document." + putItem.getType() + ".put.failure" ).inc();
          }

        DrivenLogger.LOG.error( "halting document service, throwable on adding item to buffer", throwable );

        sendError( throwable, putItem.getType(), putItem.getKey(), putItem.getScopeType(), "halting document service, throwable on adding item to buffer" );

        halt();
        }

      return false;
      }

    private void sendError( Throwable throwable, String type, String key, String scopeType, String errorText )
      {
      // When error sending is disabled, errors are only logged at the call site and not sent to
      // the server.
      if( !putErrorsEnabled )
        return;

      // attempt to send any errors directly to the server
      try
        {
        // Failures while building or sending the error item are absorbed and counted, so reporting
        // an error never raises a second one to the caller.
        sendErrorDirect( getPutItemForError( type, key, scopeType, errorText, throwable ) );

        if( Metrics.isEnabled() )
          errorItemPutSuccessful.inc();
        }
      catch( Throwable throwableOne )
        {
        ThrowableUtil.propagateIfVME( throwableOne );

        if( Metrics.isEnabled() )
          errorItemPutFailed.inc();

        DrivenLogger.LOG.error( "unable to send exception to server for {}", key, throwable );
        }
      }

    protected void sendErrorDirect( PutItem item )
      {
      // Errors go through the buffer's direct send path, not its queue, so the call expects a
      // buffer that still exists.
      buffer.sendError( item );
      }

    protected PutItem getPutItem( String documentType, String key, Object object )
      {
      // PluginAware objects get the current versions stamped on them before they are serialized,
      // so the payload carries them too.
      if( object instanceof PluginAware )
        {
        ( (PluginAware) object ).setMessagingProtocolVersion( drivenPluginConfig.getMessagingProtocolVersion() );

        ( (PluginAware) object ).setPluginVersion( drivenPluginConfig.getPluginVersion() );
        }

      String parentId = getParentID( key, object );

      String scopeType = getScopeType( object );

      if( DrivenLogger.LOG.isDebugEnabled() && hasShutdownFlag() )
        DrivenLogger.LOG.debug( "beginning serialization: {} {}, during shutdown: {}", documentType, scopeType, isInShutdown() );
      else if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( "beginning serialization: {} {}", documentType, scopeType );

      long startTime = System.currentTimeMillis();

      String payload = serializeObject( object );

      if( DrivenLogger.LOG.isTraceEnabled() )
        DrivenLogger.LOG.trace( "ending serialization: {} {} in: {}", documentType, scopeType, TimeUtil.formatDurationFromMillis( System.currentTimeMillis() - startTime ) );

      // The timestamp is taken after serialization, so it marks when the payload was produced, not
      // when serialization began.
      long timestamp = System.currentTimeMillis();

      // The timestamp cache is updated only after serialization succeeded, so a failed item leaves
      // it unchanged.
      updateTsCache( key, object );

      return PutItem.create( pluginVersion, messagingProtocolVersion, timestamp, documentType, key, parentId, scopeType, apiKey, payload );
      }

    protected String serializeObject( Object object )
      {
      return serialization.write( object );
      }

    protected String getScopeType( Object object )
      {
      if( object == null )
        return null;

      // An anonymous class is reported by its superclass name, e.g. an anonymous subclass of a
      // Flow class yields that Flow class's name.
      if( object.getClass().isAnonymousClass() )
        return object.getClass().getSuperclass().getName();
      else
        return object.getClass().getName();
      }

    protected String getParentID( String key, Object object )
      {
      // A PuttableItem supplies its own parent id; any other object uses its key as its own
      // parent.
      if( object instanceof PuttableItem )
        return ( (PuttableItem) object ).getDocumentParentID();
      else
        return key;
      }

    public PutItem getPutItemForError( String cascadingDocumentType, String key, String className, String errorText, Throwable throwable ) throws Exception
      {
      // Include mapping to id in cascading application reporting
      String appId = null;
      // Reads properties directly, so setProperties must have run before this is called.
      if( properties.containsKey( "cascading.app.id" ) )
        appId = String.valueOf( properties.get( "cascading.app.id" ) );

      ErrorMessage errorMessage;
      // When type, key and class name are all null the error is treated as a general processing
      // error; any one of them present builds a per-item error.
      if( cascadingDocumentType == null && key == null && className == null )
        errorMessage = new ProcessingErrorMessage( drivenPluginConfig.getPluginVersion(), appId, errorText, throwable );
      else
        errorMessage = PutItemErrorMessage.build( drivenPluginConfig.getPluginVersion(), key, cascadingDocumentType, className, appId, throwable );

      String value = objectMapper.writeValueAsString( errorMessage );

      // Each error item gets a random UUID key and the application id as parent, so repeated
      // errors for one document never share a key.
      return PutItem.create( drivenPluginConfig.getPluginVersion(), drivenPluginConfig.getMessagingProtocolVersion(), System.currentTimeMillis(), "DrivenPluginErrorMessage",
        UUID.randomUUID().toString(),
        appId, "DrivenPluginErrorMessage", drivenPluginConfig.getApiKey(), value );
      }

    protected void registerShutdownHook()
      {
      // A completion timeout of -1 turns the hook off, so a JVM exit then runs no graceful stop.
      if( disableShutdownHook() )
        return;

      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( "registering document service shutdown hook" );

      // The hook captures this instance; with several services only the last one registered is
      // stopped by its own hook.
      shutdownHook = new ShutdownUtil.Hook()
      {
      @Override
      public Priority priority()
        {
        return Priority.SERVICE_PROVIDER;
        }

      @Override
      public void execute()
        {
        // Set before stopping so the stop log reports that it ran during JVM shutdown.
        inShutdown = true;

        DrivenLogger.LOG.info( "running document service shutdown hook" );

        try
          {
          doStopService();
          }
        catch( Exception exception )
          {
          // Only Exception is caught; Errors thrown while stopping still leave the hook.
          DrivenLogger.LOG.debug( "failed running document service shutdown hook", exception ); // be quiet in logs
          }
        }
      };

      ShutdownUtil.addHook( shutdownHook );
      }

    private boolean disableShutdownHook()
      {
      Integer disableShutdownHook = drivenPluginConfig.getIntProperty( "driven.management.document.service.completion.timeout" );

      // An unset property yields null, which leaves the hook enabled.
      return disableShutdownHook != null && disableShutdownHook == -1;
      }

    @Override
    public Map get( String type, String key )
      {
      throw new DrivenException( "Document Service find is not supported" );
      }

    public boolean flush()
      {
      // A stopped buffer has nothing left to send, so this reports success without flushing.
      if( buffer.isStopped() )
        return true;

      DrivenLogger.LOG.debug( "flushing buffer with size: {}", buffer.buffered() );

      return buffer.flush();
      }

    public BulkUploadClient getClient()
      {
      return client;
      }

    @Override
    public List<Map<String, Object>> find( String type, String[] query )
      {
      throw new DrivenException( "Document Service find is not supported" );
      }

    protected void warnOnLowMemory()
      {
      long maxMemory = Runtime.getRuntime().maxMemory();

      // Compares the JVM's maximum heap against a fixed byte threshold; it only logs and never
      // changes the buffer choice.
      if( maxMemory < 954728448L )
        DrivenLogger.LOG.warn( "your client maximum memory is under 1G, many client applications require more memory in order to gather statistics when using the in memory buffer" );
      }

    /**
     * Polls the first registered service until its flush completes or timeoutMS elapses. Returns
     * false on timeout, interruption or error; the flush task is then cancelled, and its executor
     * thread ends once it is interrupted.
     */
    public static boolean blockTillFlushEmpty( final int sleepMS, long timeoutMS )
      {
      if( instances.size() == 0 )
        return true;

      if( instances.size() > 1 )
        DrivenLogger.LOG.warn( "duplicate document services have been created, num: {} ", instances.size() );

      // Only the first registered service is flushed; later instances are only counted in the
      // warning above.
      final DrivenDocumentService service = instances.get( 0 );

      FutureTask<Boolean> future = new FutureTask<Boolean>( new Callable<Boolean>()
        {
        @Override
        public Boolean call() throws Exception
          {
          while( !service.flush() )
            {
            DrivenLogger.LOG.info( "flush incomplete, sleeping: {}", sleepMS );

            // A failed sleep ends the loop with false instead of retrying.
            if( !ThreadUtil.safeSleep( sleepMS ) )
              return false;
            }

          return true;
          }
        } );

      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.execute( future );
      // the executor's thread ends with the task, so it doesn't hold the JVM open
      executor.shutdown();

      try
        {
        return future.get( timeoutMS, TimeUnit.MILLISECONDS );
        }
      catch( InterruptedException exception )
        {
        // ignore
        }
      catch( ExecutionException exception )
        {
        // ignore
        }
      catch( TimeoutException exception )
        {
        // ignore
        }

      // Cancelling with interrupt lets a sleeping flush loop exit early.
      future.cancel( true );

      return false;
      }

    private boolean hasShutdownFlag()
      {
      // A registered hook counts as a shutdown flag even before the JVM begins shutting down.
      if( shutdownHook != null )
        return true;

      return System.getProperties().getProperty( "cascading.jvm.shutdown.executing" ) != null;
      }

    private String isInShutdown()
      {
      // With a hook present the static flag is reported; otherwise the Cascading shutdown property
      // is reported, defaulting to false.
      if( shutdownHook != null )
        return Boolean.toString( inShutdown );

      return System.getProperty( "cascading.jvm.shutdown.executing", "false" );
      }
  }
