package nz.co.synenex.fomo.nelsonmarlb.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import nz.co.synenex.fomo.nelsonmarlb.R;

/**
 * Progress view shown while a sign in runs. It can't be cancelled by the user; the sign-in dialog
 * dismisses it when the sign in ends.
 */
public class AuthProgressDialog extends DialogFragment {

  public AuthProgressDialog() {
    // Back presses and outside taps can't close it; only dismissProgressDialog on the sign-in
    // dialog does.
    setCancelable(false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog dialog = new ProgressDialog(getActivity());
    // The sign in reports no progress, so only a spinner is shown.
    dialog.setIndeterminate(true);
    dialog.setMessage(getString(R.string.auth_signing_in));
    return dialog;
  }
}
