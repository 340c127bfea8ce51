/*
 * Operation failure carrying an error code and message with no cause; it adds nothing beyond
 * ViewerException.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.exceptions;

import nz.co.synenex.fomo.nelsonmarlb.ViewerException;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;

public class OperationException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public OperationException(final ViewerExceptionCode errorCode, final String msg) {
        super(errorCode, msg);
    }

}
