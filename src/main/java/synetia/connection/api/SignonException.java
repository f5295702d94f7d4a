package synetia.connection.api;

/**
 * signaled if the signon to the iSeries fails
 */
public class SignonException extends RuntimeException {

    /** for serialization */
    private static final long serialVersionUID = 2569041945341481804L;

    /**
     * construct an exception
     * 
     * @param message describing the exception
     * @param e the reason for the problem
     */
    public SignonException(String message, Exception e) {
        // Keeps the underlying failure as the cause, so stack traces still show why the signon
        // failed.
        super(message, e);
    }

}
