package driven.metrics;

/**
 * This class represents a gauge metric.
 */
public interface Gauge<T> extends Metric {
  /**
   * Returns the gauge's current value; each implementation chooses the type T.
   */
  T getValue();
}
