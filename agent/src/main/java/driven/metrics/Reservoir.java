package driven.metrics;

/**
 * This class represents a reservoir of recorded values.
 */
public interface Reservoir {

  /**
   * Returns the size of the reservoir, which is the number of stored values.
   *
   * @return the size of the reservoir
   */
  int size();

  /**
   * Adds a new recorded metric value to the Reservoir.
   *
   * @param value the value to record
   */
  void update(long value);

  /**
   * Returns a snapshot of the reservoir's values.
   *
   * @return a snapshot of the reservoir's values
   */
  Snapshot getSnapshot();
}
