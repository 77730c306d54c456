package driven.management.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cascading.management.DocumentService;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;

/**
 * The base of the plug-in's document services, which the host loads by class name. Listeners
 * registered here see each document before it is put.
 */
public abstract class BaseDrivenDocumentService implements DocumentService
  {
  public interface PutListener
    {
    void onPut( String type, String key, Object object );
    }

  /**
   * Copy-on-write, so a listener added while fireListeners runs is not seen by that run, and the
   * loop never sees a concurrent change.
   */
  private final List<PutListener> listeners = new CopyOnWriteArrayList<PutListener>();

  /**
   * Listeners are never removed, and adding one twice makes it fire twice per put.
   */
  public void addListener( PutListener listener )
    {
    listeners.add( listener );
    }

  /**
   * A failing listener is logged and never stops the put.
   */
  protected void fireListeners( String type, String key, Object object )
    {
    for( PutListener listener : listeners )
      {
      try
        {
        listener.onPut( type, key, object );
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );
        DrivenLogger.LOG.warn( "put listener failed for key: {}", key, throwable );
        }
      }
    }
  }
