/*
 * Holds one health-check registry shared across the process, created at class load.
 */
package driven.common.metrics;

import driven.metrics.health.HealthCheckRegistry;

public class HealthMetrics {

	public static final HealthCheckRegistry HEALTH_CHECK_REGISTRY = new HealthCheckRegistry();

}
