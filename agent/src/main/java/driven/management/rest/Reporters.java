/*
 * Starts metrics reporting from agent configuration, where only the es reporter service is started
 * and only when its enable property resolves to true; shutdownAllReporters stops every reporter
 * through MetricsReportersSafe.
 */
package driven.management.rest;

import driven.common.metrics.MetricsReportersSafe;
import driven.common.metrics.ReporterService;
import driven.common.util.logging.DrivenLogger;

public class Reporters {
    /**
     * Turn on metrics reporting
     */
    public static void enableReporters(DrivenPluginConfig drivenConfig) {
        //set up reporters
        boolean esEnabled =
                drivenConfig.getBooleanProperty("driven.management.document.service.metrics.reporter.es.enable", false);

        DrivenLogger.LOG.info("enabling reporters: {}", esEnabled);
        if (esEnabled) {
            String strESHosts =
                    drivenConfig.getProperty("driven.management.document.service.metrics.reporter.es.hosts",
                            "localhost:9200");
            // Hosts are split on commas without trimming, so 'a:9200, b:9200' passes ' b:9200'
            // with a leading space; a failed start is logged at info level and not thrown.
            boolean startedSafe = MetricsReportersSafe.startReporter(ReporterService.es, strESHosts.split(","));
            if (startedSafe) {
                DrivenLogger.LOG.info("started service: {}, with hosts: {}",
                        ReporterService.es, strESHosts);
            } else {
                DrivenLogger.LOG.info("failed to start service: {}, with hosts: {}",
                        ReporterService.es, strESHosts);
            }
        }

    }

    public static void shutdownAllReporters() {
        MetricsReportersSafe.stopAllReporters();
    }
}
