package driven.http.protocol;

import driven.http.HttpRequestInterceptor;
import driven.http.HttpResponseInterceptor;

/**
 * Composite processor for HTTP requests and responses.
 */
public interface HttpProcessor
        extends HttpRequestInterceptor, HttpResponseInterceptor {

}
