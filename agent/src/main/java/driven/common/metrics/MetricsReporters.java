package driven.common.metrics;

import driven.common.util.logging.DrivenLogger;
import driven.metrics.ConsoleReporter;
import driven.metrics.ElasticsearchReporter;
import driven.metrics.JmxReporter;
import driven.metrics.Metric;
import driven.metrics.MetricFilter;
import driven.metrics.MetricRegistry;
import driven.metrics.Reporter;
import driven.metrics.graphite.Graphite;
import driven.metrics.graphite.GraphiteReporter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MetricsReporters {
	
	/**
	 * A plain HashMap with no locking, so starting and stopping reporters from several threads at
	 * once is not guarded.
	 */
	static final Map<ReporterService, Reporter> reporters = new HashMap<ReporterService, Reporter>();
	
	/**
	 * Start a metrics reporter with defaults, store a reference to it, and inform Metrics.
	 * @param service 	Metrics reporter type to initialise.
	 * @param arguments Extra arguments applicable to the metrics-reporter type.
	 * @return true if a new reporter was created or if one was already running.
	 */
	public static boolean startReporter(ReporterService service, String... arguments) {
		// Returns true for a service already running, so calling this again never starts a second
		// reporter of the same kind.
		if (reporters.containsKey(service)) {
			return true;
		}
		
		Reporter reporter = null;
		
		switch (service) {
		case jmx:
			JmxReporter jmx = createJMXReporter();
			
			if (jmx == null) {
				return false;
			}
			
			jmx.start();
			reporter = jmx;
			
			break;
		case console:
			ConsoleReporter.Builder console = createConsoleReporter();
			
			if (console == null) {
				return false;
			}
			
			ConsoleReporter cr = console.build();
            // Prints the whole registry every second.
            cr.start(1, TimeUnit.SECONDS);
            reporter = cr;
			
			break;
		case graphite:
			// Graphite is not started here because it needs host, port and prefix; use
			// createGraphiteReporter directly.
			return false;
			
		case es:
			ElasticsearchReporter esr = createElasticsearchReporter(arguments);
			
			if (esr == null) {
				return false;
			}
			
            // Reports every ten seconds; the arguments are taken as the Elasticsearch hosts.
            esr.start(10, TimeUnit.SECONDS);
			reporter = esr;
	
			break;
		}
		
		// Stored only after a successful start, so every failing path above leaves the map and the
		// enabled flag unchanged.
		reporters.put(service, reporter);
		
		// Any started reporter turns metrics on globally.
		Metrics.setEnabled();
		
		return true;
	}
	
	public static void stopReporter(ReporterService service) {
		// Removed before stopping, so a second call for the same service does nothing.
		Reporter reporter = reporters.remove(service);
		
		if (reporter == null) {
			return;
		}
		
		// No graphite case is needed because startReporter never stores a graphite reporter.
		switch (service) {
		case jmx:
			((JmxReporter) reporter).stop();
			break;
		case console:
			((ConsoleReporter) reporter).stop();
			break;
		case es:
			((ElasticsearchReporter) reporter).stop();
			break;
		}
		
		// Metrics stay enabled while at least one reporter is still running.
		if (reporters.isEmpty()) {
			Metrics.setDisabled();
		}
	}

	/**
	 * Create a JMX reporter from the global metrics registry.
	 * @return JMX reporter.
	 */
	public static JmxReporter createJMXReporter() {
		return createJMXReporter(Metrics.METRIC_REGISTRY);
	}
		
	/**
	 * Create a JMX reporter with a specified metric registry.
	 * @param metricRegistry metric registry to create reporter from.
	 * @return JMX reporter.
	 */
	public static JmxReporter createJMXReporter(MetricRegistry metricRegistry) {
		Metrics.assertSame(metricRegistry);
		
		return JmxReporter
	            .forRegistry(metricRegistry)
	            .convertRatesTo(TimeUnit.SECONDS)
	            .convertDurationsTo(TimeUnit.MILLISECONDS)
	            .filter(MetricFilter.ALL)
	            .build();
	}
	
	/**
	 * Create a ConsoleReporter's builder from the global metric registry, so the caller can
	 * finish configuring it before building.
	 * @return ConsoleReporter.Builder.
	 */
	public static ConsoleReporter.Builder createConsoleReporter() {
		return createConsoleReporter(Metrics.METRIC_REGISTRY);
	}

	/**
	 * Create a ConsoleReporter builder with a specified metric registry.
	 * @param metricRegistry metric registry to create reporter from.
	 * @return ConsoleReporter.Builder.
	 */
	public static ConsoleReporter.Builder createConsoleReporter(MetricRegistry metricRegistry) {
		Metrics.assertSame(metricRegistry);
		
		return ConsoleReporter
	            .forRegistry(metricRegistry)
	            .convertRatesTo(TimeUnit.SECONDS)
	            .convertDurationsTo(TimeUnit.MILLISECONDS)
	            .formattedFor(Locale.ENGLISH);
	}
    
    /**
     * Create a Graphite reporter with the passed in settings. Use the global MetricRegistry.
     * @param monitoringHostname 	Graphite host name.
     * @param monitoringHostPort 	Graphite port to speak to.
     * @param monitoringPrefix 		Prefix to prepend to driven metric names during publishing.
     * @return The graphite reporter.
     */
    public static GraphiteReporter createGraphiteReporter(
            String monitoringHostname, 
            int monitoringHostPort,
            String monitoringPrefix) {
    	return createGraphiteReporter(Metrics.METRIC_REGISTRY, monitoringHostname, monitoringHostPort, monitoringPrefix);
    }

    /**
     * Create a Graphite reporter with the passed in settings.
     * @param mr					Metric registry.
     * @param monitoringHostname 	Graphite host name.
     * @param monitoringHostPort 	Graphite port to speak to.
     * @param monitoringPrefix 		Prefix to prepend to driven metric names during publishing.
     * @return The graphite reporter.
     */
     public static GraphiteReporter createGraphiteReporter(
    		 MetricRegistry mr,
             String monitoringHostname, 
             int monitoringHostPort,
             String monitoringPrefix) {
    	 	
    	 	Metrics.assertSame(mr);
    	 
            // The address is resolved when it is built; nothing is sent until the returned
            // reporter is started by the caller.
            final Graphite graphite = new Graphite(new InetSocketAddress(monitoringHostname, monitoringHostPort));
            
            GraphiteReporter reporter = GraphiteReporter
            			.forRegistry(mr)
                        .prefixedWith(monitoringPrefix)
                        .convertRatesTo(TimeUnit.SECONDS)
                        .convertDurationsTo(TimeUnit.MILLISECONDS)
                        .filter(MetricFilter.ALL)
                        .build(graphite);
            
            return reporter;
        }
     
    /**
     * Create an ElasticSearch (ES) reporter for the global MetricRegistry.
     * @param hosts	ES host names/ports to which to report.
     * @return The ElasticSearch reporter.     
     */
    public static ElasticsearchReporter createElasticsearchReporter(String... hosts) {
      	// A null filter leaves the builder's own default filter in place.
      	return createElasticsearchReporter(Metrics.METRIC_REGISTRY, null, hosts);
    }
     
    /**
     * Create an ElasticSearch (ES) reporter for the global MetricRegistry.
     * @param filter Filter to use to select which metrics to report.
     * @param hosts	 ES host names/ports to which to report.
     * @return The ElasticSearch reporter.     
     */
    public static ElasticsearchReporter createElasticsearchReporter(MetricFilter filter, String... hosts) {
      	return createElasticsearchReporter(Metrics.METRIC_REGISTRY, filter, hosts);
    }

    /**
     * Create an ElasticSearch (ES) reporter.
     * @param mr	 Metric registry.
     * @param filter Filter to use to select which metrics to report.
     * @param hosts	 ES host names/ports to which to report.
     * @return The ElasticSearch reporter, or null if it could not be created.
     */
    public static ElasticsearchReporter createElasticsearchReporter(
    		MetricRegistry mr, MetricFilter filter, String... hosts) {
    	

    	ElasticsearchReporter.Builder builder = ElasticsearchReporter
    			.forRegistry(mr)
                .hosts(hosts)
                .percolationFilter(MetricFilter.ALL);
    	
    	if (filter != null) {
    		builder = builder.filter(filter);
    	}
    	
        // An IOException from build is logged and turned into null, which startReporter treats as
        // a failed start.
        try {
			return builder.build();
		} catch (IOException exception) {
			 DrivenLogger.LOG.warn("unable to create es metrics reporter: {}", exception.getMessage());
			 return null;
		}
    }
    
    /**
     * Filter metrics to those whose names start with Metrics.PREFIX.
     * @return Filter that returns true for metric names starting with Metrics.PREFIX.
     */
    public static MetricFilter getDrivenMetricFilter() {
		return new DrivenMetricFilter();
	}

    /**
     * Only keep metrics starting with the prefix {@link Metrics#PREFIX}.
     */
	static class DrivenMetricFilter implements MetricFilter { 
		@Override
		public boolean matches(String name, Metric metric) {
			// Matches on the string prefix alone, so any name beginning with "driven.metrics"
			// passes.
			return name.startsWith(Metrics.PREFIX);
		}
	}

}
