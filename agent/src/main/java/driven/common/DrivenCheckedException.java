/*
 * Checked exception for the agent, with the four usual constructor forms combining an optional
 * message and an optional cause.
 */
package driven.common;

public class DrivenCheckedException extends Exception {

    public DrivenCheckedException() {
    }

    public DrivenCheckedException(String message) {
        super(message);
    }

    public DrivenCheckedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public DrivenCheckedException(Throwable cause) {
        super(cause);
    }
}
