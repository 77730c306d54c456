/*
 * Collects the document-service property keys, each tagged by annotation, with some typed DEFAULT_
 * values placed beside the keys they pair with. It also builds ENVIRONMENT_VARS, a static map from
 * property key to environment variable name that draws keys from this class, CascadingProps and
 * DrivenProtocolProps. The map is filled once, when the class initializes. Nothing here reads a
 * property or applies a default; that is left to code that uses these constants.
 */
package driven.common.property;

import driven.common.property.annotation.ReadOnlyProp;
import driven.common.property.annotation.UserConfigurableProp;

import java.util.HashMap;
import java.util.Map;

public class DrivenPluginProps
  {
  /**
   * This deprecated key is in the older driven.stats namespace and has no default declared here,
   * unlike the newer state-service keys below.
   */
  @Deprecated
  public static final String COMPLETION_TIMEOUT = "driven.stats.completion.timeout";
  @UserConfigurableProp
  public static final String CONF_APP_COMPLETION_TIMEOUT = "driven.management.state.service.appstats.completion.timeout";
  @UserConfigurableProp
  public static final String CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS = "driven.management.state.service.appstats.failonflow";
  @UserConfigurableProp
  public static final String CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING = "driven.management.state.service.appstats.failonpending";

  /**
   * Each DEFAULT_ constant sits just above its key by position only. Nothing binds the two, so
   * code reading the key must apply the default itself.
   */
  public static final boolean DEFAULT_EXIT_IF_SERVER_UNREACHABLE = true;
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_EXIT_IF_SERVER_UNREACHABLE = "driven.management.document.service.exit.server.always.unreachable";

  /**
   * 180000 ms is 3 × 60 × 1000, which is the three minutes in the trailing comment.
   */
  public static final long DEFAULT_MAX_SERVER_UNREACHABLE_MILLIS = 180000; // 3min
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_MAX_SERVER_UNREACHABLE_MILLIS = "driven.management.document.service.max.server.unreachable.millis";

  /**
   * 8000 ms is eight seconds, so 180000 / 8000 = 22.5 of these intervals fit in the unreachable
   * limit above.
   */
  public static final long DEFAULT_MAX_RETRY_MILLIS = 8000;
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_MAX_RETRY_MILLIS = "driven.management.document.service.max.retry.millis";

  /**
   * This key is deprecated and has no default. Of the retry keys, only
   * DOCUMENT_SERVICE_MAX_RETRY_MILLIS has one.
   */
  @Deprecated
  public static final String DOCUMENT_SERVICE_INITIAL_RETRY_MILLIS = "driven.management.document.service.initial.retry.millis"; // deprecated

  /**
   * The default is 400 ms for the flush-wait key that follows.
   */
  public static final long DEFAULT_FLUSH_WAIT_MILLIS = 400;
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_FLUSH_WAIT_MILLIS = "driven.management.document.service.flush.wait.millis";

  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_LOG_DISABLED = "driven.management.document.service.log.disabled";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_LOG_FORCED = "driven.management.document.service.log.force";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_LOG_DEBUG = "driven.management.document.service.log.debug";

  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_BUFFER_MAX_BATCH = "driven.management.document.service.buffer.batch.size.max";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_MEMORY_BUFFER_ENABLED = "driven.management.document.service.buffer.memory.enabled";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_BUFFER_PATH = "driven.management.document.service.buffer.disk.path";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_BUFFER_PATH_ONLY = "driven.management.document.service.buffer.disk.path.only";

  /**
   * These are four on/off keys, one for each disk-buffer location named in its suffix: spool,
   * temp, cwd and home.
   */
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_BUFFER_PATH_SPOOL = "driven.management.document.service.buffer.disk.path.spool.enabled";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_BUFFER_PATH_TEMP = "driven.management.document.service.buffer.disk.path.temp.enabled";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_BUFFER_PATH_CWD = "driven.management.document.service.buffer.disk.path.cwd.enabled";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_BUFFER_PATH_HOME = "driven.management.document.service.buffer.disk.path.home.enabled";

  /**
   * The unit is megabytes, per the .mb suffix. The fail threshold below also uses mb, while the
   * warn and error thresholds are percentages.
   */
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_MAX_FILE_SIZE = "driven.management.document.service.buffer.disk.file.size.max.mb";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_WARN_PERCENT = "driven.management.document.service.buffer.disk.available.warn.percent";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_ERROR_PERCENT = "driven.management.document.service.buffer.disk.available.error.percent";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_DISK_FAIL_MIN_SIZE = "driven.management.document.service.buffer.disk.available.fail.min.mb";

  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_ARCHIVE_ONLY = "driven.management.document.service.archive.only";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_ARCHIVE_DIR = "driven.management.document.service.archive.dir";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_URL = "driven.management.document.service.url";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_APIKEY = "driven.management.document.service.apikey";

  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_HOSTS = "driven.management.document.service.hosts";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_RANDOMIZE_HOSTS = "driven.management.document.service.hosts.randomize";


  /** Default socket timeout */
  public static final int DEFAULT_SOCKET_TIMEOUT = 7000;

  /** The maximum length of time in milliseconds to use for waiting between reading subsequent data packets. */
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_CONNECTION_SOCKET_TIMEOUT = "driven.management.document.service.socket.timeout";

  /** Default connection timeout */
  public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
  /** The maximum length of time to wait in milliseconds to establish a connection. */
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_CONNECTION_TIMEOUT = "driven.management.document.service.connection.timeout";


  /**
   * This key is tagged read-only, unlike its neighbours, and sits outside the driven.management
   * prefix.
   */
  @ReadOnlyProp
  public static final String DOCUMENT_SERVICE_APP_LINK = "driven.status.url";

  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_APP_LINK_FILE = "driven.appid.file";

  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_ES_REPORTER_ENABLE = "driven.management.document.service.metrics.reporter.es.enable";
  @UserConfigurableProp
  public static final String DOCUMENT_SERVICE_ES_REPORTER_HOSTS = "driven.management.document.service.metrics.reporter.es.hosts";

  @Deprecated
  public static final String DOCUMENT_SERVICE_DISABLE_SHUTDOWN_HOOK = "driven.management.document.service.completion.timeout";

  /**
   * Map properties to environment variables
   */
  public static Map<String, String> ENVIRONMENT_VARS = new HashMap<String, String>()
    {
    {
    // Double-brace initialization: an anonymous HashMap subclass runs these put calls in its
    // instance initializer, once, when the field is assigned. For example,
    // driven.management.document.service.url maps to DRIVEN_SERVER_URL.
    put( CascadingProps.DOCUMENT_SERVICE_DISABLED_PROPERTY, "DRIVEN_DISABLED" );
    put( DrivenPluginProps.DOCUMENT_SERVICE_LOG_DISABLED, "DRIVEN_LOG_DISABLED" );
    put( DrivenPluginProps.DOCUMENT_SERVICE_LOG_DEBUG, "DRIVEN_LOG_DEBUG" );

    // Server location keys each get one variable. DOCUMENT_SERVICE_RANDOMIZE_HOSTS has none.
    put( DrivenPluginProps.DOCUMENT_SERVICE_URL, "DRIVEN_SERVER_URL" );
    put( DrivenPluginProps.DOCUMENT_SERVICE_HOSTS, "DRIVEN_SERVER_HOSTS" );
    put( DrivenPluginProps.DOCUMENT_SERVICE_APIKEY, "DRIVEN_API_KEY" );

    put( DrivenPluginProps.DOCUMENT_SERVICE_ARCHIVE_DIR, "DRIVEN_ARCHIVE_DIR" );
    put( DrivenPluginProps.DOCUMENT_SERVICE_ARCHIVE_ONLY, "DRIVEN_ARCHIVE_ONLY" );

    // Only the batch-size buffer key is mapped. The memory-buffer switch has no variable.
    put( DrivenPluginProps.DOCUMENT_SERVICE_BUFFER_MAX_BATCH, "DRIVEN_BUFFER_BATCH_MAX" );

    // Of the disk-buffer keys, only path, path-only and max file size are mapped. The spool, temp,
    // cwd and home switches and the warn, error and fail thresholds are not.
    put( DrivenPluginProps.DOCUMENT_SERVICE_DISK_BUFFER_PATH, "DRIVEN_DISK_BUFFER_DIR" );
    put( DrivenPluginProps.DOCUMENT_SERVICE_DISK_BUFFER_PATH_ONLY, "DRIVEN_DISK_BUFFER_DIR_ONLY" );
    put( DrivenPluginProps.DOCUMENT_SERVICE_DISK_MAX_FILE_SIZE, "DRIVEN_DISK_BUFFER_MAX_SIZE_MB" );

    // The DrivenProtocolProps keys are compile-time constants, so their values are inlined here
    // and reading them does not depend on that class being initialized first.
    put( DrivenProtocolProps.SUPPRESS_SLICE_DATA, "DRIVEN_SUPPRESS_SLICE_DATA" );
    put( DrivenProtocolProps.SUPPRESS_COMMAND, "DRIVEN_SUPPRESS_JAVA_COMMAND" );
    put( DrivenProtocolProps.DEFAULT_TAGS, "DRIVEN_DEFAULT_TAGS" );
    put( DrivenProtocolProps.MIXED_CASE_TAGS, "DRIVEN_MIXED_CASE_TAGS" );
    put( DrivenProtocolProps.SLICE_STATE_CHANGE_ONLY, "DRIVEN_SLICE_STATE_CHANGE_ONLY" );
    }
    };
  }
