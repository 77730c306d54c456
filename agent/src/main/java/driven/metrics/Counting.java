/*
 * Contract for objects that report a running count as a long.
 */
package driven.metrics;

public interface Counting {
    long getCount();
}
