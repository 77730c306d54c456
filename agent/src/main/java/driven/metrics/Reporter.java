package driven.metrics;

/**
 * Marker interface for metric reporters.
 */
public interface Reporter {}
