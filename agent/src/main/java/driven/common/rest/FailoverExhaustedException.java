/*
 * Checked exception that FailoverHttpClient throws when the request to the last host fails,
 * carrying that last failure as its cause.
 */
package driven.common.rest;

public class FailoverExhaustedException extends Exception {

    public FailoverExhaustedException() {
        super();
    }

    
    public FailoverExhaustedException(String message) {
        super(message);
    }

    
    public FailoverExhaustedException(String message, Throwable cause) {
        super(message, cause);
    }

    
    public FailoverExhaustedException(Throwable cause) {
        super(cause);
    }
}
