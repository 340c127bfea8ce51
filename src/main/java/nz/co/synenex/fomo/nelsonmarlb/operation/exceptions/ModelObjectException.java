/*
 * Exception raised by model-object work that carries an error code, a detail message and a cause,
 * and turns only the empty-search code into a localized message for the user.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.exceptions;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerException;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;

public class ModelObjectException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public ModelObjectException(final ViewerExceptionCode errorCode, final String detailMessage,
            final Throwable throwable) {
        super(errorCode, detailMessage, throwable);
    }

    @Override
    public String getUserFacingErrorMessage() {
        String error = "";
        switch (getErrorCode()) {
            case SEARCH_COLLECTION_NO_RESULTS:
                error = MainApplication.getResourceString(R.string.no_results_found);
                break;
            // Any other code returns fixed English text rather than a localized resource string.
            default:
                error = "Unknown Model Object Exception";
                break;
        }
        return error;
    }
}
