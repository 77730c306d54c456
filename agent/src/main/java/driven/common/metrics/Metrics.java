/*
 * Keeps one process-wide metric registry and hands out gauges, counters, timers, histograms and
 * meters from it by name. Each kind has a plain getter that takes the full name, plus four role
 * variants (server, plugin, agent, client) that prepend driven.metrics.<role>.<machine id> and
 * then delegate to the plain getter. The machine id is computed once at class load, so every
 * prefixed name from one process carries the same host and pid part. Gauges are removed before
 * they are registered, while the other kinds are fetched straight from the registry. The enabled
 * flag is only stored here; MetricsReporters turns it on when a reporter starts and off when its
 * map of reporters empties.
 */
package driven.common.metrics;

import driven.common.util.HostUtil;
import driven.common.util.StringUtil;
import driven.common.util.logging.DrivenLogger;
import driven.metrics.Counter;
import driven.metrics.Gauge;
import driven.metrics.Histogram;
import driven.metrics.Meter;
import driven.metrics.MetricRegistry;
import driven.metrics.Timer;

/**
 * Class that provides methods for registering Metric objects with the MetricsRegistry.
 */
public class Metrics {

	public static final String SUCCEEDED = "succeeded";
	public static final String FAILED    = "failed";
	public static final String WARNED    = "warned";
	public static final String DURATION  = "duration";
	public static final String ACTIVE    = "active";
	public static final String ENABLED   = "enabled";
	public static final String REQUESTED = "requested";
	public static final String HALTED    = "halted";
	
	/**
	 * Computed once during static initialisation, and every role prefix embeds it, so the host and
	 * pid seen at load time stay in metric names for the life of the class.
	 */
	private static final String DISCRIMINATOR = getMachineIdentifier();
	
	public static final String PREFIX = "driven.metrics";
	public static final String SERVER = "server";
	public static final String CLIENT = "client";
	public static final String PLUGIN = "plugin";
	public static final String AGENT  = "agent";
	
    /**
     * Package-private and not read by any registration method here, so register and get calls
     * behave the same whether it is true or false.
     */
    static boolean enabled = false;
    
    public static boolean isEnabled()	 { return enabled; 	}
    public static void setEnabled()  	 { enabled = true; 	}
    public static void setDisabled() 	 { enabled = false;	}

    /**
     * Get a string to associate with metrics for identifying the machine that produced them.
     * @return A string that identifies the machine that produced the metrics.
     */
    private static String getMachineIdentifier() {
    	// The host name takes priority over the IP; the IP, or NO_HOST when it is null, is used
    	// only when no host name is found.
    	String hostName = HostUtil.getHostName();
    	String ip   	= HostUtil.getIPAddress();
    	Integer pid     = HostUtil.getPID();
    	
    	if (ip == null)  ip = "NO_HOST";
    	// Without a pid the suffix is the literal NO_PID, so a null host and a null IP give
    	// "NO_HOST.NO_PID", while host "box1" with pid 4242 gives "box1.4242".
    	if (pid == null) return String.format("%s.NO_PID", hostName != null ? hostName : ip);
    	
    	return String.format("%s.%d", hostName != null ? hostName : ip, pid);
	}

	/**
	 * The single registry that every getter here uses, and the one the reporter factories compare
	 * against through assertSame.
	 */
	public static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();
    
    // ## Gauges ##
    
    public static <T> Gauge<T> registerGauge(String metricName, Gauge<T> metric) {
    	// Dropping any existing entry first lets a repeat call replace the gauge under the same
    	// name; the debug line only records that a replacement happened.
    	if (METRIC_REGISTRY.remove(metricName)) {
    		DrivenLogger.LOG.debug("gauge previously registered: {}", metricName);
    	}
        return METRIC_REGISTRY.register(metricName, metric);
    }
    
    public static <T> Gauge<T> registerServerGauge(String gaugeName, Gauge<T> metric) {
    	// For host "box1" and pid 4242, gaugeName "queue" is registered as
    	// "driven.metrics.server.box1.4242.queue".
    	return registerGauge(format(getServerPrefix(), gaugeName), metric);
    }

    public static <T> Gauge<T> registerPluginGauge(String gaugeName, Gauge<T> metric) {
    	return registerGauge(format(getPluginPrefix(), gaugeName), metric);
    }
    
    public static <T> Gauge<T> registerAgentGauge(String gaugeName, Gauge<T> metric) {
    	return registerGauge(format(getAgentPrefix(), gaugeName), metric);
    }

    public static <T> Gauge<T> registerClientGauge(String gaugeName, Gauge<T> metric) {
    	return registerGauge(format(getClientPrefix(), gaugeName), metric);
    }
    
    // ## Counters ##
    
    public static Counter getCounter(String counterName) {
        return METRIC_REGISTRY.counter(counterName);
    }
    
    public static Counter getServerCounter(String counterName) {
        return getCounter(format(getServerPrefix(), counterName));
    }

    public static Counter getPluginCounter(String counterName) {
        return getCounter(format(getPluginPrefix(), counterName));
    }

    public static Counter getAgentCounter(String counterName) {
        return getCounter(format(getAgentPrefix(), counterName));
    }
        
    public static Counter getClientCounter(String counterName) {
        return getCounter(format(getClientPrefix(), counterName));
    }

    // ## Timers ##
    
    public static Timer getTimer(String timerName) {
        return METRIC_REGISTRY.timer(timerName);
    }
    
    public static Timer getServerTimer(String timerName) {
        return getTimer(format(getServerPrefix(), timerName));
    }
  
    public static Timer getPluginTimer(String timerName) {
        return getTimer(format(getPluginPrefix(), timerName));
    }

    public static Timer getAgentTimer(String timerName) {
        return getTimer(format(getAgentPrefix(), timerName));
    }

    public static Timer getClientTimer(String timerName) {
        return getTimer(format(getClientPrefix(), timerName));
    }

    // ## Histograms ##
    
    public static Histogram getHistogram(String histogramName) {
        return METRIC_REGISTRY.histogram(histogramName);
    }
    
    public static Histogram getServerHistogram(String histogramName) {
        return getHistogram(format(getServerPrefix(), histogramName));
    }
    
    public static Histogram getPluginHistogram(String histogramName) {
        return getHistogram(format(getPluginPrefix(), histogramName));
    }

    public static Histogram getAgentHistogram(String histogramName) {
        return getHistogram(format(getAgentPrefix(), histogramName));
    }

    public static Histogram getClientHistogram(String histogramName) {
        return getHistogram(format(getClientPrefix(), histogramName));
    }    

    // ## Meters ##
    
    public static Meter getMeter(String meterName) {
        return METRIC_REGISTRY.meter(meterName);
    }
    
    public static Meter getServerMeter(String meterName) {
        return getMeter(format(getServerPrefix(), meterName));
    }
    
    public static Meter getPluginMeter(String meterName) {
        return getMeter(format(getPluginPrefix(), meterName));
    }

    public static Meter getAgentMeter(String meterName) {
        return getMeter(format(getAgentPrefix(), meterName));
    }

    public static Meter getClientMeter(String meterName) {
        return getMeter(format(getClientPrefix(), meterName));
    }
    

    // ## Auxiliary ##
    
	public static String getServerPrefix() {
		// Produces "driven.metrics.server.<machine id>"; because it starts with PREFIX, every name
		// built from it passes the DrivenMetricFilter in MetricsReporters.
		return Metrics.format(Metrics.PREFIX, Metrics.SERVER, DISCRIMINATOR);
	}
	
	public static String getClientPrefix() {
		return Metrics.format(Metrics.PREFIX, Metrics.CLIENT, DISCRIMINATOR);
	}
	
	public static String getAgentPrefix() {
		return Metrics.format(Metrics.PREFIX, Metrics.AGENT, DISCRIMINATOR);
	}
	
	public static String getPluginPrefix() {
		return Metrics.format(Metrics.PREFIX, Metrics.PLUGIN, DISCRIMINATOR);
	}
	
	/**
	 * Format a sequence of parts into a dot-delimited metric name.
	 * @param parts Parts to join.
	 * @return A dot-delimited string.
	 */
	public static String format(String... parts) {
		// Joins the parts in order with a dot, e.g. format(PREFIX, SERVER, "box1.4242") gives
		// "driven.metrics.server.box1.4242".
		return StringUtil.join(parts, '.');
	}
	
	/**
	 * Check that the passed in instance of metric registry is the same as the static receiver instance. If it isn't, 
	 * make a log entry complaining that multiple instances of MetricRegistry are being used.
	 * @param mr Metric registry to check for identity equality with static registry.
	 */
	static void assertSame(MetricRegistry mr) {
		// Compares by reference, not equals; a different registry only produces a warning, and the
		// caller goes on to use it.
		if (mr == Metrics.METRIC_REGISTRY) return;
		DrivenLogger.LOG.warn("using multiple instances of the MetricsRegistry");
	}
}
