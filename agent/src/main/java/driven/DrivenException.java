package driven;

/**
 * The unchecked base exception, the sibling of the checked DrivenCheckedException.
 */
public class DrivenException extends RuntimeException {

    /**
     * With neither message nor cause, getMessage() and getCause() both return null.
     */
    public DrivenException() {
    }

    public DrivenException(String message) {
        super(message);
    }

    public DrivenException(String message, Throwable cause) {
        super(message, cause);
    }

    public DrivenException(Throwable cause) {
        super(cause);
    }
}
