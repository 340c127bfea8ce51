/*
 * Exception for a failed remote request. It keeps the URL and HTTP response code, adds them to the
 * detail message, and maps the error code to a localized message shown to the user.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.exceptions;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerException;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;

public class DistributionException extends ViewerException {

    private static final long serialVersionUID = 1L;
    private final String _url;
    private final int _responseCode;

    /**
     * @param errorCode The error code
     * @param detailMessage The detail message for the exception
     * @param throwable The original throwable
     * @param url The URL that caused the Exception
     * @param responseCode The HTTP response code
     */
    public DistributionException(final ViewerExceptionCode errorCode, final String detailMessage,
            final Throwable throwable, final String url,
            final int responseCode) {
        // No separator is added after detailMessage; for example, "Fetch failed. " with a null url
        // and 404 gives "Fetch failed. URL: Unknown, ResponseCode: 404".
        super(errorCode, new StringBuilder()
                .append(detailMessage)
                .append("URL: ")
                .append(((url != null) ? url : "Unknown"))
                .append(", ResponseCode: ")
                .append(responseCode)
                .toString(), throwable);
        _url = url;
        _responseCode = responseCode;
    }

    public String getUrl() {
        return _url;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        String error;
        // Three codes have their own strings; any other code, including ones added later, falls
        // back to the issue-list update error.
        switch (getErrorCode()) {
            case NOT_FOUND:
                error = MainApplication.getResourceString(R.string.content_not_found);
                break;
            case BAD_RESPONSE:
                error = MainApplication.getResourceString(R.string.download_failed);
                break;
            case INVALID_TICKET:
                error = MainApplication.getResourceString(R.string.update_error_invalid_ticket);
                break;
            default:
                error = MainApplication.getResourceString(R.string.update_error_issue_list);
        }
        return error;
    }

}
