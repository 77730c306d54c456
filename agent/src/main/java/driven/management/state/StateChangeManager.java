package driven.management.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cascading.stats.FlowSliceStats;
import driven.common.util.ReflectUtil;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;

/**
 * Applies the protocol's slice settings to each document before it is put: slice documents are
 * dropped when slices are suppressed, and with state changes only, slice stats are dropped while
 * their status is the one last put under the same key.
 */
public class StateChangeManager
  {
  private static final Class<?> HADOOP_SLICE = ReflectUtil.loadClassOrVoid( "cascading.stats.hadoop.HadoopSliceStats" );

  private final ProtocolConfigProvider protocolConfigProvider;
  /**
   * One status per key, never removed.
   */
  private final Map<String, Object> lastStatus = new ConcurrentHashMap<String, Object>();

  public StateChangeManager( ProtocolConfigProvider protocolConfigProvider )
    {
    this.protocolConfigProvider = protocolConfigProvider;
    }

  public boolean ignore( String key, Object document )
    {
    boolean isSliceStats = document instanceof FlowSliceStats || HADOOP_SLICE.isInstance( document );

    if( !isSliceStats && !( document instanceof FlowSliceInfo ) )
      return false;

    ProtocolConfig protocolConfig = protocolConfigProvider.get();

    if( protocolConfig.isSuppressSlices() )
      return true;

    // FlowSliceInfo documents are dropped only by suppression; the status check applies to slice
    // stats alone.
    if( !isSliceStats || !protocolConfig.isSliceStateChangeOnly() )
      return false;

    Object status = ReflectUtil.invokeInstanceMethodIfExists( document, "getStatus" );

    // Without a status the document is sent and nothing is recorded.
    if( status == null )
      return false;

    // put returns the previous status, so the first put for a key gets null and is sent, while the
    // same status twice in a row is dropped.
    return status.equals( lastStatus.put( key, status ) );
    }
  }
