/*
 * Reads the driven.collection.set system property once, as comma-separated name=value pairs, and
 * caches it as a sorted map. Synchronization makes concurrent first callers share a single parse.
 */
package driven.management.meta;

import driven.common.util.StringUtil;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class CollectionSets
  {
  public static final String COLLECTION_SET_PROPERTY = "driven.collection.set";
  private static Map<String, String> collectionSet;

  public static synchronized Map<String, String> getCollectionSet()
    {
    if( collectionSet != null )
      return collectionSet;

    String property = System.getProperty( COLLECTION_SET_PROPERTY );

    // An empty property caches an immutable empty map. Later changes to the property are never
    // seen.
    if( StringUtil.isEmpty( property ) )
      return ( collectionSet = Collections.emptyMap() );

    // consider CSV format
    collectionSet = new TreeMap();

    String[] split = property.split( "," );

    for( String element : split )
      {
      String[] pair = element.split( "=" );

      // Entries without exactly one '=' are dropped, so "a", "a=" and "a=b=c" are all ignored. A
      // repeated name keeps its last value.
      if( pair.length == 2 )
        collectionSet.put( pair[ 0 ], pair[ 1 ] );
      }

    return collectionSet;
    }

  }
