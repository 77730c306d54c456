package driven.metrics;

import java.util.Map;

/**
 * This class represents a {@link MetricSet} metric.  The names of the metrics are the map keys.
 */
public interface MetricSet extends Metric {

  /**
   * Return a map of all the metrics in the metric set.
   *
   * @return all the metrics in the metric set.
   */
  Map<String, Metric> getMetrics();
}
