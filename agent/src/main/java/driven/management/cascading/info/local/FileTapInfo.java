/*
 * Fills in a description of a local file tap by reading its modification time and size through the
 * tap's configuration. When the tap is composite, it also builds one child description per child
 * tap through the inherited info factory. It then returns itself so the call can be chained.
 */
package driven.management.cascading.info.local;

import cascading.tap.CompositeTap;
import cascading.tap.Tap;
import cascading.tap.type.FileType;

import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

public class FileTapInfo extends TapInfo<Properties>
  {
  public FileTapInfo( TapInfoParam<Properties> tapInfoParam )
    {
    super( tapInfoParam );
    }

  @Override
  public TapInfo<Properties> build()
    {
    // The cast requires the tap to implement FileType, and it runs before any field is assigned.
    FileType fileType = (FileType) tap;

    try
      {
      modifiedTime = tap.getModifiedTime( getConfig() );
      }
    catch( IOException exception )
      {
      // A failed lookup stores null and does not abort, so size and children are still filled in.
      modifiedTime = null;
      }

    try
      {
      size = fileType.getSize( getConfig() );
      }
    catch( IOException exception )
      {
      size = null;
      }

    if( !( tap instanceof CompositeTap ) )
      children = Collections.emptyList();
    else
      {
      children = new ArrayList<>();

      Iterator<Tap> childTaps = ( (CompositeTap) tap ).getChildTaps();

      while( childTaps.hasNext() )
        children.add( infoFactory.createTapInfo( appId, null, childTaps.next(), getConfig(), kind, parentId, parentType, tags ) );
      }

    return this;
    }
  }
