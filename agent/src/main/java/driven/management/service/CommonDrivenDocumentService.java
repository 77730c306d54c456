package driven.management.service;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import driven.common.util.LongPair;
import driven.management.rest.PutItem;

/**
 * Keeps, per document key, the index timestamp of the newest document put (the left of the pair)
 * and of the newest one the server accepted (the right), and stamps put items with both, so the
 * server can tell whether a document changed its indexable state since it last indexed it.
 */
public abstract class CommonDrivenDocumentService extends BaseDrivenDocumentService
  {
  /**
   * Entries are never removed; a key keeps its pair once a nonzero time is seen, and pairs are
   * changed in place after lookup.
   */
  private final Map<String, LongPair> tsCache = new ConcurrentHashMap<String, LongPair>();

  /**
   * The time of the object's indexable status, 0 when it has none.
   */
  protected long findIndexableStatusTimeInternal( Object object )
    {
    // Returns 0 here, so updateTsCache records nothing unless a subclass overrides it.
    return 0;
    }

  /**
   * Records the indexable status time of a document just serialized under the key.
   */
  protected void updateTsCache( String key, Object object )
    {
    long indexTimestamp = findIndexableStatusTimeInternal( object );

    if( indexTimestamp == 0 )
      return;

    LongPair pair = tsCache.get( key );

    if( pair == null )
      tsCache.put( key, new LongPair( indexTimestamp, 0 ) );
    else if( indexTimestamp > pair.getLhs() )
      pair.setLhs( indexTimestamp );
    }

  protected void updatePutItemWithTs( PutItem putItem )
    {
    LongPair pair = tsCache.get( putItem.getKey() );

    // Keys the cache never saw keep the item's own timestamps.
    if( pair == null )
      return;

    putItem.indexTimestamp = pair.getLhs();
    putItem.lastIndexTimestamp = pair.getRhs();
    }

  /**
   * Before a send: items the cache knows take its last accepted time; an item it does not know,
   * such as one replayed from a disk buffer, fills the cache.
   */
  public void updatePutItemsOrCacheWithTs( Collection<PutItem> putItems )
    {
    for( PutItem putItem : putItems )
      {
      if( putItem.getIndexTimestamp() == 0 )
        continue;

      LongPair pair = tsCache.get( putItem.getKey() );

      if( pair == null )
        tsCache.put( putItem.getKey(), new LongPair( putItem.getIndexTimestamp(), putItem.getLastIndexTimestamp() ) );
      else
        putItem.lastIndexTimestamp = pair.getRhs();
      }
    }

  /**
   * After the server accepted the items, their index timestamps are the last accepted ones.
   */
  public void updateTsCacheSuccess( Iterable<PutItem> putItems )
    {
    for( PutItem putItem : putItems )
      {
      LongPair pair = tsCache.get( putItem.getKey() );

      // The right side only moves forward, and keys without an entry are skipped.
      if( pair != null && putItem.getIndexTimestamp() > pair.getRhs() )
        pair.setRhs( putItem.getIndexTimestamp() );
      }
    }
  }
