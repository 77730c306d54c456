package driven.http.pool;

/**
 *
 * @param <T> route
 * @param <C> connection
 */
public interface PoolEntryCallback<T, C> {

    /**
     * Receives one pool entry, which pairs a route with its connection.
     */
    void process(PoolEntry<T, C> entry);

}
