package driven.http.pool;

import java.io.IOException;

/**
 * Abstract connection factory. Internally pool entries keep connections grouped
 * by route, see {@link driven.http.conn.routing.HttpRoute}. This factory
 * is invoked by the connection pool in order to create a new connection
 * for a given route if one does not exist.
 *
 * @param <T> route
 * @param <C> connection
 */
public interface ConnFactory<T, C> {

    /**
     * Called when the pool has no connection for the route; creation failures surface as
     * IOException.
     */
    C create(T route) throws IOException;

}
