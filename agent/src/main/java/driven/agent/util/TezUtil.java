/*
 * Reads YARN details for a Tez session and flattens Tez counters into plain maps. The tracking URL
 * comes from asking a reflectively read framework client for the app master's application report.
 * A missing piece or a YARN or I/O error yields null rather than an exception.
 */
package driven.agent.util;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.tez.client.FrameworkClient;
import org.apache.tez.client.TezClient;
import org.apache.tez.common.counters.CounterGroup;
import org.apache.tez.common.counters.TezCounter;
import org.apache.tez.common.counters.TezCounters;

public class TezUtil {

    public static String getTrackingURL(TezClient tezClient) {
        if (tezClient == null) {
            return null;
        }

        try {
            ApplicationId applicationId = tezClient.getAppMasterApplicationId();

            FrameworkClient frameworkClient = getFrameworkClient(tezClient);

            // Null here means the reflective read found nothing usable in the client.
            if (frameworkClient == null) {
                AgentLogger.LOG.info("unable to get framework client");
                return null;
            }

            ApplicationReport report = frameworkClient.getApplicationReport(applicationId);

            if (report == null) {
                return null;
            }

            return report.getTrackingUrl();
        } catch (YarnException | IOException exception) {
            AgentLogger.LOG.info("unable to get tracking url");
            AgentLogger.LOG.debug("exception retrieving application report", exception);
            return null;
        }
    }

    private static FrameworkClient getFrameworkClient(TezClient tezClient) {
        // Reads the non-public field by name, so this depends on TezClient having a field called
        // frameworkClient.
        return (FrameworkClient) ReflectUtil.returnInstanceFieldIfExistsSafe(tezClient, "frameworkClient");
    }

    public static Map<String, Map<String, Long>> tezCountersAsMap(TezCounters tezCounters) {

        if (tezCounters == null) {
            // Collections.emptyMap is immutable, so for null input callers get a map they cannot
            // add to.
            return Collections.emptyMap();
        }

        // Groups keep the order getGroupNames returns them in. Counters within a group have no set
        // order, and a repeated counter name keeps the last value.
        Map<String, Map<String, Long>> groups = new LinkedHashMap<>();

        for (String groupName : tezCounters.getGroupNames()) {
            Map<String, Long> group = new HashMap<>();

            CounterGroup counterGroup = tezCounters.getGroup(groupName);
            for (TezCounter tezCounter : counterGroup) {
                group.put(tezCounter.getName(), tezCounter.getValue());
            }

            groups.put(groupName, group);
        }

        return groups;
    }
}
