package driven.metrics;

/**
 * This class represents a basic metric.
 */
public interface Metric {}
