package driven.model.stats;

import java.util.Collections;
import java.util.Map;

/**
 * Where a model process's counters and tracking URL come from, e.g. the Hadoop job of a Hive task.
 */
public interface CounterStrategy {

    /**
     * The stats compare against this instance by identity to decide whether they sum their
     * children's counters.
     */
    CounterStrategy NULL = new CounterStrategy() {
        @Override
        public Map<String, Map<String, Long>> fetchCounters() {
            // No counters, and a null tracking URL.
            return Collections.emptyMap();
        }

        @Override
        public String getTrackingURL() {
            return null;
        }
    };

    /**
     * group to counter to value
     */
    Map<String, Map<String, Long>> fetchCounters();

    String getTrackingURL();
}
