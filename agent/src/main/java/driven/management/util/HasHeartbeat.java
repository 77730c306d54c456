package driven.management.util;

/**
 * What the HeartbeatTimer refreshes when it has not been updated within a period.
 */
public interface HasHeartbeat
  {
  /**
   * Milliseconds, compared with System.currentTimeMillis by the timer.
   */
  long lastUpdated();

  void forceUpdate();
  }
