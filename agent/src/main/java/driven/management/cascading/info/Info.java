/*
 * Base for info objects: holds the factory used to create related infos and requires an ID.
 */
package driven.management.cascading.info;

import driven.management.rest.PuttableItem;

public abstract class Info implements PuttableItem
  {
  protected InfoFactory infoFactory = InfoFactory.NULL;

  protected Info( InfoFactory infoFactory )
    {
    // A null argument keeps InfoFactory.NULL, so a factory is always in place after construction.
    if( infoFactory != null )
      this.infoFactory = infoFactory;
    }

  public InfoFactory getInfoFactory()
    {
    return infoFactory;
    }

  public abstract String getID();
  }
