/*
 * Names the reporter kinds that MetricsReporters uses as keys for its running reporters.
 */
package driven.common.metrics;

public enum ReporterService {
	
	jmx,
	console,
	graphite,
	es;
	
}
