package driven.management.rest;

/**
 * this exception will be thrown when the handshake needs to be aborted.
 */
public class HandshakeAbortException extends RuntimeException {
    /**
     * Unchecked, so it can escape handshake code without a throws clause.
     */
    public HandshakeAbortException() {
    }

    public HandshakeAbortException(String message) {
        super(message);
    }

    public HandshakeAbortException(String message, Throwable cause) {
        super(message, cause);
    }

    public HandshakeAbortException(Throwable cause) {
        super(cause);
    }
}
