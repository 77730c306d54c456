/*
 * Builds tap info for Hadoop Hfs taps. It always records the modification time, and only when
 * extended info is enabled does it go on to size, block size, replication, part files and
 * composite children. Each query sits in its own try block, so a failure nulls or empties only
 * that field and is logged at debug level. Part and child entries are created through the info
 * factory with this tap's kind, parent and tags. getNumBlocks then derives a block count from the
 * recorded size and block size.
 */
package driven.management.cascading3.info.hfs;

import cascading.tap.CompositeTap;
import cascading.tap.Tap;
import cascading.tap.hadoop.Hfs;

import driven.common.util.logging.DrivenLogger;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;

public class HfsTapInfo extends TapInfo<Configuration>
  {
  public HfsTapInfo( TapInfoParam<Configuration> tapInfoParam )
    {
    super( tapInfoParam );
    }

  @Override
  public TapInfo<Configuration> build()
    {
    Hfs hfs = (Hfs) tap;

    try
      {
      hfs.resetFileStatuses(); // clear cached file statuses before querying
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
      // The reset runs again in finally so the statuses cached while reading the modified time are
      // cleared whether or not the query threw.
      hfs.resetFileStatuses();
      }

    // Without extended info, size, block size, replication, parts and children are left untouched.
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
      // A non-directory resource leaves parts as set here: empty when the resource is missing,
      // otherwise whatever it held before.
      if( !hfs.resourceExists( getConfig() ) )
        parts = Collections.emptyList();

      if( !hfs.isDirectory( getConfig() ) )
        { }
      else
        {
        String[] partIdentifiers = hfs.getChildIdentifiers( getConfig() );

        parts = new ArrayList<TapInfo>( partIdentifiers.length );

        // Each child identifier becomes a new Hfs with the same scheme and a null name, sharing
        // this tap's kind, parent and tags.
        for( int i = 0; i < partIdentifiers.length; i++ )
          parts.add( infoFactory.createTapInfo( appId, null, new Hfs( hfs.getScheme(), partIdentifiers[ i ] ), getConfig(), kind, parentId, parentType, tags ) );
        }
      }
    catch( Exception exception )
      {
      DrivenLogger.LOG.debug( tap.getIdentifier(), exception );
      parts = Collections.emptyList();
      }

    // Only CompositeTap instances get children, one built info per child tap in iterator order.
    if( !( tap instanceof CompositeTap ) )
      children = Collections.emptyList();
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

    // Null or zero block size, or an unknown size, gives 0, which avoids dividing by zero.
    if( blockSize == null || blockSize == 0 || getSize() == null )
      return 0;

    // Size is divided by block size and rounded up, so 300 bytes with a 128-byte block gives 2.34
    // and 3 blocks, truncated to int.
    return (int) Math.ceil( getSize() / (double) blockSize );
    }
  }
