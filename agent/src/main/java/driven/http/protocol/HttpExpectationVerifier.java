package driven.http.protocol;

import driven.http.HttpException;
import driven.http.HttpRequest;
import driven.http.HttpResponse;

/**
 * Server-side handler for <code>Expect: 100-continue</code> requests that is
 * invoked every time a request with an expect-continue handshake has been
 * received by <code>HTTP</code> service. This verifier can be used to
 * inspect the request and decide if it should be accepted, rejected or
 * terminated.
 */
public interface HttpExpectationVerifier {

    /**
     * Initiates verification of <code>Expect: 100-continue</code> request
     * headers.
     * <p>
     * This method will be invoked only if the incoming request contains an
     * <code>Expect: 100-continue</code> header.
     * <p>
     * If the request header is semantically correct and there is sufficient
     * resources to initiate processing of the request, this method should
     * return without setting an error status on the response object associated
     * with the request. In this case the request will be processed normally.
     * <p>
     * If the request header is semantically correct but there is insufficient
     * resources to initiate processing of the request, this method should
     * set the response with {@link driven.http.HttpStatus#SC_EXPECTATION_FAILED}
     * status code. A detailed error message may be included in the setResponse
     * body.
     *
     * @param request the request to be verified
     * @param response the response request
     * @param context the actual processing context
     *
     * @throws HttpException if the request cannot be verified.
     */
    void verify(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException;

}
