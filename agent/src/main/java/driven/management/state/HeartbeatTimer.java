package driven.management.state;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.util.HasHeartbeat;

/**
 * One daemon timer for the JVM: every period it forces an update of each registered object that
 * was not updated within the period, so the server keeps hearing from a running app.
 */
public class HeartbeatTimer
  {
  /**
   * Copy-on-write, so registering during a beat does not disturb it; nothing is ever removed, so
   * registered objects stay referenced for the JVM's life.
   */
  private static final List<HasHeartbeat> registered = new CopyOnWriteArrayList<HasHeartbeat>();
  private static Timer timer;

  /**
   * Starts the timer unless it runs already.
   */
  public static synchronized void startTimer( final int millis )
    {
    if( timer != null )
      return;

    // Daemon thread, so the timer does not keep the JVM alive.
    timer = new Timer( "Driven-Heartbeat", true );
    timer.schedule( new TimerTask()
      {
      @Override
      public void run()
        {
        beat( millis );
        }
      }, millis, millis );
    }

  public static synchronized void cancelTimer()
    {
    if( timer == null )
      return;

    timer.cancel();
    // Cleared so a later startTimer can create a new timer.
    timer = null;
    }

  public static void register( HasHeartbeat hasHeartbeat )
    {
    if( !registered.contains( hasHeartbeat ) )
      registered.add( hasHeartbeat );
    }

  static void beat( long millis )
    {
    long now = System.currentTimeMillis();

    for( HasHeartbeat hasHeartbeat : registered )
      {
      // With a 1000 ms period, an object updated 400 ms ago is skipped this beat.
      if( now - hasHeartbeat.lastUpdated() < millis )
        continue;

      try
        {
        hasHeartbeat.forceUpdate();
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );
        DrivenLogger.LOG.debug( "heartbeat update failed", throwable );
        }
      }
    }
  }
