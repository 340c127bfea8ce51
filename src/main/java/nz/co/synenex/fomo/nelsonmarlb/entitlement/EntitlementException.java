/*
 * Entitlement error that maps three error codes to localized user messages and returns null for
 * any other code, so callers must handle a null message.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerException;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;

public class EntitlementException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public EntitlementException(ViewerExceptionCode errorCode, String msg)
	{
		super(errorCode, msg);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String msg, boolean isTemporary)
	{
		super(errorCode, msg, isTemporary);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		String resourceString;
		// Each case looks up a string resource through MainApplication; for example
		// INVALID_PURCHASE yields the alert_invalid_purchase string.
		switch (this.getErrorCode())
		{
			case INVALID_CREDENTIALS:
				resourceString = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
				break;
			case PROJECT_CONFIGURATION:
				resourceString = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
				break;
			case INVALID_PURCHASE:
				resourceString = MainApplication.getResourceString(R.string.alert_invalid_purchase);
				break;
			// Null signals that no user-facing text is defined for this code.
			default:
				resourceString = null;
				break;
		}
		return resourceString;
	}
}
