/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a DAG client that also reads vertex and task status from the timeline.
 */
package cascading.stats.tez.util;

import java.io.IOException;
import java.util.Iterator;

import org.apache.tez.dag.api.TezException;

public interface TimelineClient {

  String getVertexID(String vertexName) throws IOException, TezException;

  Iterator<TaskStatus> getVertexChildren(String vertexID, int limit, String startTaskID) throws IOException, TezException;
}
