/*
 * Buffers outgoing PutItems in memory, one per map key, keeping the later timestamp. The
 * BufferedWriter base pulls batches with getItemsToBeFlushed, then reports the result through a
 * mark method. markAllItemsNoRetry checks the stored count against lastUniqueSize from that flush.
 * The retry methods put items back and replay over them whatever was queued during the send.
 */
package driven.management.rest.writer.memory;

import driven.common.metrics.Metrics;
import driven.common.util.collect.PutOrderMap;
import driven.management.rest.DrivenDocumentService;
import driven.management.rest.PutItem;
import driven.management.rest.writer.BufferedWriter;
import driven.metrics.Counter;
import driven.metrics.Meter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static driven.common.metrics.Metrics.isEnabled;
import static driven.common.util.logging.DrivenLogger.LOG;

public class MemoryBufferedWriter extends BufferedWriter
  {
  /**
   * Counts distinct pending keys: it rises once per new key and drops by the batch size once a
   * send settles.
   */
  private final Counter itemsQueued = Metrics.getPluginCounter( "document.service.buffer.memory.items.queued" );
  private final Meter itemsSendFailed = Metrics.getPluginMeter( "document.service.buffer.memory.items.send.failed" );

  private PutOrderMap<String, PutItem> items;

  /**
   * Batch size of the last flush, used by markAllItemsNoRetry to count failures.
   */
  private int lastUniqueSize;

  /**
   * Share of the maximum heap below which logMemory warns; 0.1 makes the counter name end in
   * percent.10.warning.
   */
  private double lowMemoryPercent = 0.1d;

  public MemoryBufferedWriter( DrivenDocumentService docService )
    {
    super( docService );

    this.items = createPutItemMap();
    }

  private PutOrderMap<String, PutItem> createPutItemMap()
    {
    return new PutOrderMap<>();
    }

  private List<PutItem> createPutItemList()
    {
    return new LinkedList<>();
    }

  @Override
  public synchronized boolean addPutItemToQueue( PutItem item )
    {
    // True when the item is queued, false when it is dropped as older than the queued item for its
    // key.
    return !addItemInternal( item );
    }

  /**
   * Returns true on rejection: against a queued timestamp of 200, an item stamped 150 is rejected,
   * while 200 or later replaces it.
   */
  private boolean addItemInternal( PutItem item )
    {
    String mapKey = item.getMapKey();

    PutItem found = items.get( mapKey );

    if( found != null && found.getTimestamp() > item.getTimestamp() )
      {
      LOG.debug( "item put out of order" );
      LOG.debug( "had: {}", items.get( mapKey ).getValue() );
      LOG.debug( "got: {}", item.getValue() );

      return true;
      }
    else if( found != null )
      items.remove( mapKey );

    items.putNew( mapKey, item );

    if( found == null && isEnabled() )
      itemsQueued.inc();

    return false;
    }

  @Override
  protected synchronized Collection<PutItem> getItemsToBeFlushed( int maxItems )
    {
    Collection<PutItem> result;

    // With 5 queued and maxItems 3, three are returned and two stay queued; with 3 queued and
    // maxItems 3 the limited path empties the map; Integer.MAX_VALUE takes everything.
    if( maxItems != Integer.MAX_VALUE && items.size() >= maxItems )
      result = addLimit( createPutItemList(), maxItems );
    else
      result = getAll();

    lastUniqueSize = result.size();

    return result;
    }

  private List<PutItem> addLimit( List<PutItem> putItems, int maxItems )
    {
    try
      {
      Set<String> keys = new HashSet<>();
      int count = 0;

      for( Map.Entry<String, PutItem> entry : items.entrySet() )
        {
        keys.add( entry.getKey() );
        putItems.add( entry.getValue() );

        count++;

        if( count == maxItems )
          break;
        }

      // Removal waits until after the loop so the map is not changed while it is iterated.
      items.keySet().removeAll( keys );

      return putItems;
      }
    finally
      {
      logMemory();
      }
    }

  private Collection<PutItem> getAll()
    {
    Collection<PutItem> result = items.values();
    // Items queued after this point land in the new map, not in the returned collection.
    items = createPutItemMap();

    return result;
    }

  @Override
  protected synchronized void markAllItemsNoRetry( Collection<PutItem> putItems )
    {
    // putItems are the items stored: with 10 flushed and 8 stored, 2 are marked as failed and the
    // queue counter drops by 10.
    int failedItems = lastUniqueSize - putItems.size();

    if( failedItems != 0 )
      {
      LOG.warn( "some items failed to be stored on the server: " + failedItems );

      if( isEnabled() )
        itemsSendFailed.mark( failedItems );
      }

    if( isEnabled() )
      itemsQueued.dec( lastUniqueSize );

    lastUniqueSize = 0;
    }

  @Override
  protected synchronized void markSomeItemsForRetry( List<String> doNotRetryMapKeys, Collection<PutItem> putItems )
    {
    handleRestore( new HashSet<>( doNotRetryMapKeys ), putItems );
    }

  @Override
  protected synchronized void markAllItemsForRetry( Collection<PutItem> putItems )
    {
    handleRestore( Collections.emptySet(), putItems );
    }

  private void handleRestore( Set<String> doNotRetryMapKeys, Collection<PutItem> putItems )
    {
    // An empty do-not-retry set means every returned item is restored.
    boolean retryAll = doNotRetryMapKeys.isEmpty();

    PutOrderMap<String, PutItem> newMap = createPutItemMap();

    for( PutItem item : putItems )
      {
      String key = item.getMapKey();

      if( retryAll || !doNotRetryMapKeys.contains( key ) )
        newMap.put( key, item );
      }

    Map<String, PutItem> oldMap = items;
    items = newMap;
    int restoredSize = newMap.size();

    // Replayed items pass the timestamp check: if key a came back at 100, a queued a at 120
    // replaces it and one at 90 is dropped.
    for( PutItem item : oldMap.values() ) // add back
      addItemInternal( item );

    // the replayed items were counted when they were put, so a key they add back is not counted again
    if( isEnabled() )
      itemsQueued.dec( items.size() - restoredSize );
    }

  @Override
  protected synchronized boolean isPendingItemsEmpty()
    {
    return items == null || items.isEmpty();
    }

  @Override
  protected synchronized int sizeOfPendingItemsQueue()
    {
    if( items == null )
      return 0;

    return items.size();
    }

  int memLogCount = 0;

  public void logMemory()
    {
    Runtime runtime = Runtime.getRuntime();

    // Free is what the heap can still take: the maximum less what is used of the committed heap.
    long freeMem = ( runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() ) / 1024 / 1024;
    long maxMem = runtime.maxMemory() / 1024 / 1024;
    long totalMem = runtime.totalMemory() / 1024 / 1024;

    if( freeMem < maxMem * lowMemoryPercent )
      {
      if( isEnabled() )
        Metrics.getPluginCounter( "document.service.buffer.memory.available.percent." + (int)( lowMemoryPercent * 100 ) + ".warning" ).inc();

      LOG.warn( "free mem (mb) less than 10% of maxMem, free: {}, total: {}, max: {}", freeMem, totalMem, maxMem );
      return;
      }

    // The post-increment makes the first call log, then every tenth call after it.
    if( memLogCount++ % 10 != 0 )
      return;

    LOG.debug( "mem (mb), free: {}, total: {}, max: {}", freeMem, totalMem, maxMem );
    }
  }
