package driven.http.protocol;

import driven.http.HttpException;
import driven.http.HttpRequest;
import driven.http.HttpResponse;

import java.io.IOException;

/**
 * Server-side request handler used with {@link driven.http.impl.HttpService#handleRequest HttpService.handleRequest}.
 * <p>
 * Request handlers can be registered individually for use with a
 * {@link driven.http.protocol.UriHttpRequestHandlerMapper mapper}.
 */
public interface HttpRequestHandler {

    /**
     * Fills in the given response instead of returning one; failures surface as HttpException or
     * IOException.
     */
    void handle(
            HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException;

}
