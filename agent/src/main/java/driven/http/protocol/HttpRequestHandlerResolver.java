package driven.http.protocol;

/**
 * Resolves a URI to a request handler.
 *
 * @deprecated Replaced by {@link driven.http.protocol.HttpRequestHandlerMapper}.
 */
@Deprecated
public interface HttpRequestHandlerResolver {

    /**
     * Returns a handler for processing the given URI or {@code null}
     * if no matching handler has been found.
     */
    HttpRequestHandler lookup(String requestURI);

}
