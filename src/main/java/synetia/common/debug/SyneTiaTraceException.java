package synetia.common.debug;

/**
 * Thrown nowhere: it only carries the stack trace of the place that logs it.
 */
public class SyneTiaTraceException extends Exception {

    private static final long serialVersionUID = 1L;
}
