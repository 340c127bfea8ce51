package nz.co.synenex.fomo.nelsonmarlb;

/**
 * Base of the app's checked exceptions: an error code, a message, an optional cause and whether
 * the failure is only temporary.
 */
public abstract class ViewerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ViewerExceptionCode _errorCode;

    /**
     * True when retrying later may succeed.
     */
    public final boolean temporary;

    /**
     * Not temporary by default.
     */
    public ViewerException(final ViewerExceptionCode errorCode, final String detailMessage) {
        this(errorCode, detailMessage, false);
    }

    public ViewerException(final ViewerExceptionCode errorCode, final String detailMessage, final boolean isTemporary) {
        super(detailMessage);
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    /**
     * A failure with a cause is never marked temporary. Only the constructor that takes a boolean
     * can set temporary, and that constructor takes no cause.
     */
    public ViewerException(final ViewerExceptionCode errorCode, final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
        _errorCode = errorCode;
        temporary = false;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    /**
     * Subclasses map their codes to string resources; the base falls back to the detail message.
     */
    public String getUserFacingErrorMessage() {
        return getMessage();
    }
}
