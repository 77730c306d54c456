package driven.http.protocol;

import driven.http.HttpRequest;

/**
 * Interface for resolving a request to a request handler. Implementations
 * may use URI patterns, parameters, headers or any other arbitrary attribute
 * of the request to resolve.
 */
public interface HttpRequestHandlerMapper {

    /**
     * Returns the handler that should process a request, or {@code null} if no
     * handler was found.
     */
    HttpRequestHandler lookup(HttpRequest request);

}
