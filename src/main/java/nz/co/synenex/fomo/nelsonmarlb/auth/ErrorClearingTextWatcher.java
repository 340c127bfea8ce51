package nz.co.synenex.fomo.nelsonmarlb.auth;

import android.text.Editable;
import android.text.TextWatcher;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Watches one field and asks the fragment to drop that field's transient error on the first edit;
 * the fragment is passed this watcher too, so it can tell which registration to remove.
 */
public class ErrorClearingTextWatcher implements TextWatcher
{
	private String _errorText = null;
	private int _myViewId = -1;
	private NativeAuthenticationFragment _authFragment = null;
	
	/**
	 * Create a new ErrorClearingTextWatcher with specified view ID and error message.
	 * 
	 * @param authFragment Affected authentication fragment
	 * @param myViewId View ID to be validated
	 * @param myError Error message keyed lookup
	 */
	public ErrorClearingTextWatcher(NativeAuthenticationFragment authFragment, int myViewId, String myError)
	{
		_authFragment = authFragment;
		_myViewId = myViewId;
		_errorText= myError;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}

	/**
	 * TextWatcher Implementation Methods
	 */
	
	/**
	 * Remove the error from the validation set after a single text change.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		// Runs on every edit until the fragment removes this watcher; the same view ID, watcher
		// and message triple must match what was registered.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}
	
	/**
	 * No action for on text changed events.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	/**
	 * No action for before text changes.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	/**
	 * @return The error string binding
	 */
	public String getErrorText()
	{
		// Null only if the constructor was given null; the error text is never changed after
		// construction.
		return _errorText;
	}
}
