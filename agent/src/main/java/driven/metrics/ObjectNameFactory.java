package driven.metrics;

import javax.management.ObjectName;

/**
 * Builds the JMX ObjectName for a metric from its type, domain and name.
 */
public interface ObjectNameFactory {
    /**
     * Creates a new {@link ObjectName} for the given type and name.
     *
     * @param type the type of the metric
     * @param domain the domain of the metric
     * @param name the name of the metric
     * @return a new {@link ObjectName}
     */
    ObjectName createName(String type, String domain, String name);
}
