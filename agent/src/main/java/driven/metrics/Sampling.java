package driven.metrics;

/**
 * This class represents an object that samples values.
 */
public interface Sampling {

  /**
   * Returns a snapshot of the sampled values.
   *
   * @return a snapshot of the sampled values
   */
  Snapshot getSnapshot();
}
