/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: what can report counters.
 */
package cascading.stats;

import java.util.Collection;

public interface ProvidesCounters {

  Collection<String> getCounterGroups();

  Collection<String> getCountersFor(String group);

  long getCounterValue(String group, String counter);

  long getLastSuccessfulCounterFetchTime();
}
