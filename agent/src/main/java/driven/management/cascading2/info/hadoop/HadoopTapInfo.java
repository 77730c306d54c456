/*
 * Fills in metadata for a tap backed by Hfs, read through a JobConf. The modified time is always
 * read, while size, block size, replication, part files and child taps are read only when extended
 * info is on. Each read sits in its own try block, so a failure is logged at debug and leaves just
 * that value null or empty instead of stopping build. Directory entries and composite children
 * become nested TapInfo objects made by the InfoFactory, and build returns this for chaining.
 */
package driven.management.cascading2.info.hadoop;

import cascading.tap.CompositeTap;
import cascading.tap.Tap;
import cascading.tap.hadoop.Hfs;

import driven.common.util.ReflectUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.hadoop.mapred.JobConf;

public class HadoopTapInfo extends TapInfo<JobConf>
  {
  public HadoopTapInfo( TapInfoParam<JobConf> tapInfoParam )
    {
    super( tapInfoParam );
    }

  @Override
  public TapInfo<JobConf> build()
    {
    // Only Hfs taps can be handled; any other tap type fails here with ClassCastException.
    Hfs hfs = (Hfs) tap;

    // clear any cached file statuses on the tap
    try
      {
      ReflectUtil.setInstanceFieldIfExistsSafe( hfs, "statuses", null );
      modifiedTime = hfs.getModifiedTime( getConfig() );
      }
    catch( Exception exception )
      {
      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( tap.getIdentifier(), exception );

      modifiedTime = null;
      }
    finally
      {
      // clear any cached file statuses on the tap
      ReflectUtil.setInstanceFieldIfExistsSafe( hfs, "statuses", null );
      }

    // With extended info off, size, block size, replication, parts and children are left as they
    // were.
    if( !isEnableExtendedInfo() )
      return this;

    try
      {
      size = hfs.getSize( getConfig() );
      }
    catch( Exception exception )
      {
      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( tap.getIdentifier(), exception );

      size = null;
      }

    try
      {
      blocksize = hfs.getBlockSize( getConfig() );
      }
    catch( Exception exception )
      {
      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( tap.getIdentifier(), exception );

      blocksize = null;
      }

    try
      {
      replication = hfs.getReplication( getConfig() );
      }
    catch( Exception exception )
      {
      if( DrivenLogger.LOG.isDebugEnabled() )
        DrivenLogger.LOG.debug( tap.getIdentifier(), exception );

      replication = null;
      }

    try
      {
      if( !hfs.resourceExists( getConfig() ) )
        parts = Collections.EMPTY_LIST;

      // Each child of a directory becomes its own TapInfo, wrapping a new Hfs with this tap's
      // scheme and built with the same config, kind, parent and tags.
      if( hfs.isDirectory( getConfig() ) )
        {
        String[] partIdentifiers = hfs.getChildIdentifiers( getConfig() );

        parts = new ArrayList<TapInfo>( partIdentifiers.length );

        for( int i = 0; i < partIdentifiers.length; i++ )
          {
          parts.add( infoFactory.createTapInfo( appId, null, new Hfs( hfs.getScheme(), partIdentifiers[ i ] ), getConfig(), kind, parentId, parentType, tags ) );
          }
        }
      }
    catch( Exception exception )
      {
      // Any failure while listing parts leaves the part list empty rather than partly filled.
      DrivenLogger.LOG.debug( tap.getIdentifier(), exception );

      parts = Collections.EMPTY_LIST;
      }

    // Only a CompositeTap contributes child taps, and every other tap gets an empty list.
    if( !( tap instanceof CompositeTap ) )
      {
      children = Collections.EMPTY_LIST;
      }
    else
      {
      children = new ArrayList<TapInfo>();

      Iterator<Tap> childTaps = ( (CompositeTap) tap ).getChildTaps();
      while( childTaps.hasNext() )
        children.add( infoFactory.createTapInfo( appId, null, childTaps.next(), getConfig(), kind, parentId, parentType, tags ) );
      }

    return this;
    }

  @Override
  public Integer getNumBlocks()
    {
    Long blockSize = getBlockSize();

    // An unknown or zero block size, or an unknown size, gives 0 blocks, which also avoids
    // dividing by zero.
    if( blockSize == null || blockSize == 0 || getSize() == null )
      return 0;

    // The quotient is rounded up so a partial last block counts: a size of 300 with a block size
    // of 128 gives ceil(2.34) = 3.
    return (int) Math.ceil( (double) getSize() / blockSize );
    }
  }
