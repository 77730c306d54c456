/*
 * Starts and stops reporters by invoking MetricsReporters reflectively by class name, so a failure
 * in that class or in loading it is caught and logged at debug level instead of reaching the
 * caller.
 */
package driven.common.metrics;

import driven.common.util.ReflectUtil;
import driven.common.util.logging.DrivenLogger;

public class MetricsReportersSafe {
	
	public static boolean startReporter(ReporterService service, String... arguments) {
		try {
			// The String array is passed as one element so that it matches the String[] parameter
			// type instead of being spread into separate arguments.
			Boolean ok = (Boolean) ReflectUtil.invokeStaticMethodIfExists(
					"driven.common.metrics.MetricsReporters", "startReporter", 
					new Object[] { service, arguments }, 
					new Class<?>[] { ReporterService.class, String[].class } );
			// A null result, as when the method is not found, counts as not started.
			return ok == null ? false : ok;
		} catch (Throwable e) {
			DrivenLogger.LOG.debug("failed to start reporters", e);
			return false;
		}
	}
	
	public static void stopAllReporters() {
		// Calls stop for every kind, including kinds never started; MetricsReporters returns early
		// when no reporter is stored for a kind.
		for (ReporterService rs : ReporterService.values()) {
			stopReporter(rs);
		}
	}
	
	public static void stopReporter(ReporterService service) {
		try {
			ReflectUtil.invokeStaticMethodIfExists(
					"driven.common.metrics.MetricsReporters", "stopReporter", 
					new Object[] { service }, 
					new Class<?>[] { ReporterService.class } );
		} catch (Throwable e) {
			DrivenLogger.LOG.debug("failed to stop reporters", e);
		}
	}
}
