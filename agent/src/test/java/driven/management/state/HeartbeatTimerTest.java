/*
 * Checks that HeartbeatTimer forces an update only on registered objects whose last update is
 * older than the given age, and that an object registered twice is updated once.
 */
package driven.management.state;

import driven.management.util.HasHeartbeat;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HeartbeatTimerTest
  {
  /**
   * Reports a fixed last-update time and counts forceUpdate calls.
   */
  static class Beating implements HasHeartbeat
    {
    long lastUpdated;
    int updates;

    Beating( long lastUpdated )
      {
      this.lastUpdated = lastUpdated;
      }

    @Override
    public long lastUpdated()
      {
      return lastUpdated;
      }

    @Override
    public void forceUpdate()
      {
      updates++;
      }
    }

  @Test
  public void onlyStaleObjectsAreUpdated()
    {
    Beating stale = new Beating( System.currentTimeMillis() - 10000 );
    Beating fresh = new Beating( System.currentTimeMillis() );
    HeartbeatTimer.register( stale );
    HeartbeatTimer.register( fresh );
    HeartbeatTimer.register( stale );

    // stale is 10000 ms old, past the 5000 ms limit; fresh is about 0 ms old.
    HeartbeatTimer.beat( 5000 );

    assertEquals( 1, stale.updates );
    assertEquals( 0, fresh.updates );
    }
  }
