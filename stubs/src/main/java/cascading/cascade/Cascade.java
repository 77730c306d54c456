/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a group of flows run together.
 */
package cascading.cascade;

import java.util.List;

import cascading.flow.Flow;
import cascading.stats.CascadeStats;

public interface Cascade {

  String getID();

  String getName();

  String getTags();

  List<Flow> getFlows();

  CascadeStats getStats();
}
