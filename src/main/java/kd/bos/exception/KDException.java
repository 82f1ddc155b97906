/*
 * Builds unchecked exceptions whose message is the error code's pattern filled with the given
 * arguments, optionally keeping the failure that caused it.
 */
package kd.bos.exception;

/**
 * Unchecked exception of the platform: its message is the error code's message formatted with the
 * given arguments.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(BosErrorCode code, Object... args) {
        super(code.format(args));
    }

    public KDException(Throwable cause, BosErrorCode code, Object... args) {
        super(code.format(args), cause);
    }
}
