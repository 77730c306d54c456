/*
 * Pairs an HTTP status code with its response, or holds a code alone, and reads the body as text
 * only for codes that show the server is available.
 */
package driven.common.rest;

import driven.common.util.HttpUtil;
import driven.http.HttpResponse;
import driven.http.util.EntityUtils;

import java.io.IOException;

public class RESTResponse {
    public final int code;
    public final HttpResponse response;

    public RESTResponse(int code) {
        this.code = code;
        this.response = null;
    }

    public RESTResponse(HttpResponse response) throws IOException {
        this.response = response;
        this.code = response.getStatusLine().getStatusCode();
    }

    public String getResponseData() throws IOException {
        // A code-only instance, a code that does not show availability, or a missing entity all
        // give null instead of a body.
        if (response == null) {
            return null;
        }
        if (HttpUtil.httpCodeShowsServerIsAvailable(code) && response.getEntity() != null) {
            return EntityUtils.toString(response.getEntity());
        }
        return null;
    }
}
