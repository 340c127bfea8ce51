package nz.co.synenex.fomo.nelsonmarlb.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * The native sign-in dialog: user name and password fields and a sign in button. The
 * AuthenticationHandler runs the sign in and reports back through the public methods here.
 */
public class NativeAuthenticationFragment extends DialogFragment
{
	/* Dagger objects */
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject ChromeCustomization _chromeCustomization;

	private AuthenticationHandler _handler = null;
	private AuthProgressDialog _progressDialog = null;
	private EditText _authIdView = null;
	private EditText _passwordView = null;
	private TextView _errorView = null;

	/**
	 * Default constructor for android code to leverage.
	 */
	public NativeAuthenticationFragment()
	{
		// Fields are injected before any lifecycle method runs. Android recreates the fragment
		// through this no-argument constructor, so it must stay public.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NativeAuthenticationDialog);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.view_authentication_native, container, false);
		_authIdView = (EditText) view.findViewById(R.id.auth_user_name);
		_passwordView = (EditText) view.findViewById(R.id.auth_password);
		_errorView = (TextView) view.findViewById(R.id.auth_error);
		_chromeCustomization.registerGenericView(ChromeViewType.SIGN_IN, view);

		// A new handler is made for each view and detached in onDestroyView.
		_handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

		view.findViewById(R.id.auth_sign_in).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				_handler.handleAuthentication();
			}
		});
		view.findViewById(R.id.auth_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Allowed after the activity's state is saved, where dismiss would throw.
				dismissAllowingStateLoss();
			}
		});
		// "Done" on the password keyboard signs in like the button.
		_passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					_handler.handleAuthentication();
					return true;
				}
				// Other editor actions keep their default handling.
				return false;
			}
		});
		return view;
	}

	@Override
	public void onDestroyView()
	{
		// A sign in still running goes on, but no longer reports to this dialog.
		_handler.detach();
		// Keeps the progress dialog from outliving the sign-in dialog.
		dismissProgressDialog();
		super.onDestroyView();
	}

	// =============================================================================================================
	// CALLED BY THE AUTHENTICATION HANDLER
	// =============================================================================================================

	public String getAuthId()
	{
		// The user name is trimmed but the password is not, so spaces in a password count.
		return _authIdView.getText().toString().trim();
	}

	public String getPassword()
	{
		return _passwordView.getText().toString();
	}

	/**
	 * Marks each empty field with its error, which stays until the field is next edited.
	 */
	public boolean isReadyToStartAuthentication()
	{
		boolean ready = true;
		// Both fields are checked without a short circuit, so both errors show after one attempt.
		if (getAuthId().isEmpty())
		{
			showFieldError(_authIdView, getString(R.string.auth_user_name_required));
			ready = false;
		}
		if (getPassword().isEmpty())
		{
			showFieldError(_passwordView, getString(R.string.auth_password_required));
			ready = false;
		}
		return ready;
	}

	/**
	 * Hides the message of a previous failed sign in.
	 */
	public void clearError()
	{
		_errorView.setText(null);
		_errorView.setVisibility(View.GONE);
	}

	public void showTransientError(final String message)
	{
		_errorView.setText(message);
		_errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * Called by a field's ErrorClearingTextWatcher on its first edit: removes the watcher and the
	 * field's error, if it is still the one the watcher was made for.
	 */
	public void clearTransientError(final int viewId, final ErrorClearingTextWatcher watcher, final String errorText)
	{
		final View view = getView();
		// A watcher can fire after the view is gone.
		if (view == null)
			return;
		final EditText field = (EditText) view.findViewById(viewId);
		field.removeTextChangedListener(watcher);
		// A later error with different text is left in place.
		if (field.getError() != null && field.getError().toString().equals(errorText))
		{
			field.setError(null);
		}
	}

	public void showProgressDialog()
	{
		// At most one progress dialog is tracked; a repeated call replaces the earlier one.
		dismissProgressDialog();
		_progressDialog = _authProgressDialogFactory.createAuthProgressDialog();
		_progressDialog.show(getFragmentManager(), "AuthProgressDialog");
	}

	public void dismissProgressDialog()
	{
		if (_progressDialog != null)
		{
			_progressDialog.dismissAllowingStateLoss();
			_progressDialog = null;
		}
	}

	// =============================================================================================================
	// PRIVATE METHODS
	// =============================================================================================================

	/**
	 * A field already showing an error keeps its watcher, so repeated attempts add no more.
	 */
	private void showFieldError(final EditText field, final String message)
	{
		if (field.getError() == null)
		{
			field.setError(message);
			field.addTextChangedListener(new ErrorClearingTextWatcher(this, field.getId(), message));
		}
	}

	/*****************************************************************************/
	/*** Factory method ***/
	/*****************************************************************************/

	public static void showAuthenticationDialog(final Activity activity)
	{
		// A null activity or fragment manager is a silent no-op.
		final FragmentManager manager = activity == null ? null : activity.getFragmentManager();
		if (manager != null)
		{
			// Do nothing if the dialog is already showing
			if (manager.findFragmentByTag("NativeAuthenticationFragment") == null)
			{
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Showing the sign in dialog");
				new NativeAuthenticationFragment().show(manager, "NativeAuthenticationFragment");
				// Adds the fragment now, so an immediate second call finds the tag and shows no
				// duplicate.
				manager.executePendingTransactions();
			}
		}
	}
}
