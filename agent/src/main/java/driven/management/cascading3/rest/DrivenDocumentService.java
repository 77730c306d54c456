package driven.management.cascading3.rest;

import cascading.stats.FlowSliceStats;

import driven.common.util.logging.DrivenLogger;
import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.cascading3.state.Cascading3Documents;
import driven.management.json.JsonSerialization;

/**
 * The document service Cascading 3 loads: what the host hands it is turned into documents by
 * Cascading3Documents and uploaded.
 */
public class DrivenDocumentService extends driven.management.rest.DrivenDocumentService
  {
  private final Cascading3Documents documents = new Cascading3Documents( this );

  public DrivenDocumentService()
    {
    DrivenLogger.LOG.debug( "loading Cascading 3 services" );
    }

  @Override
  protected JsonSerialization createSerialization()
    {
    return new Cascading3JsonSerialization( protocolConfigProvider, false );
    }

  /**
   * Left to the shutdown hook, as for Cascading 2, so documents put late still go out.
   */
  @Override
  public synchronized void stopService()
    {
    }

  @Override
  protected long findIndexableStatusTimeInternal( Object object )
    {
    if( !( object instanceof FlowSliceStats ) )
      return 0;

    FlowSliceStats sliceStats = (FlowSliceStats) object;

    return Math.max( sliceStats.getProcessStartTime(), sliceStats.getProcessFinishTime() );
    }

  @Override
  public void put( String key, Object object )
    {
    if( !documents.record( key, object ) )
      super.put( key, object );
    }
  }
