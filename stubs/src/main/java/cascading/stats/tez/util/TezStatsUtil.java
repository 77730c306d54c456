/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: Tez stats helpers. No timeline server can be had here, so the DAG client is handed back as it is.
 */
package cascading.stats.tez.util;

import org.apache.tez.dag.api.client.DAGClient;

public class TezStatsUtil {

  public static DAGClient createTimelineClient(DAGClient dagClient) {
    return dagClient;
  }
}
