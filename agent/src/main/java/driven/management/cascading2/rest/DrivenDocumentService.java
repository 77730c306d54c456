/*
 * Cascading 2 variant of the document service: it supplies the Cascading 2 JSON serialization,
 * makes stopService do nothing, and derives an indexable status time from Hadoop slice stats,
 * returning 0 for any other object.
 */
package driven.management.cascading2.rest;

import cascading.stats.hadoop.HadoopSliceStats;

import driven.common.util.ReflectUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.cascading2.json.Cascading2JsonSerialization;
import driven.management.json.JsonSerialization;

public class DrivenDocumentService extends driven.management.rest.DrivenDocumentService {

    /**
     * Loaded by name rather than by class literal, so the type check below can run before any cast
     * to HadoopSliceStats.
     */
    static Class<?> HADOOP_SLICE = ReflectUtil.loadClassOrVoid( "cascading.stats.hadoop.HadoopSliceStats" );

  public DrivenDocumentService() {
        DrivenLogger.LOG.debug( "loading Cascading 2 services" );

    }

    @Override
    protected JsonSerialization createSerialization() {
        return new Cascading2JsonSerialization(protocolConfigProvider,
                                               false
        );
    }

    @Override
    public synchronized void stopService() {
    }

    @Override
    protected long findIndexableStatusTimeInternal( Object object )
    {
    if( object == null )
      return 0;

    // Catching Throwable also absorbs linkage errors from the Hadoop stats classes, so every
    // failure yields 0.
    try
      {
      if( !HADOOP_SLICE.isAssignableFrom( object.getClass() ) )
        return 0;

      HadoopSliceStats sliceStats = (HadoopSliceStats) object;

      // The later of the two times is used, e.g. start 1000 and finish 0 (unfinished) gives 1000.
      return Math.max( sliceStats.getStartTime(), sliceStats.getFinishTime() );
      }
    catch( Throwable throwable )
      {
      return 0;
      }
    }


}
