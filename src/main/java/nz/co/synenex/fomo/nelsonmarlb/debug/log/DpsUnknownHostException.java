package nz.co.synenex.fomo.nelsonmarlb.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * Wraps an {@link java.net.UnknownHostException} for logging. The stack trace is printed
 * from the wrapped exception and {@link #getCause()} returns null.
 */
class DpsUnknownHostException extends Exception {

    private final UnknownHostException _exception;

    public DpsUnknownHostException(final UnknownHostException exception) {
        super(exception);
        _exception = exception;
    }

    @Override
    public void printStackTrace(final PrintWriter err) {
        // The trace printed is the wrapped exception's own, so the log shows the original frames.
        _exception.printStackTrace(err);
    }

    @Override
    public Throwable getCause() {
        // Returning null keeps the UnknownHostException out of cause-chain scans such as Android
        // Log's.
        return null;
    }
}
