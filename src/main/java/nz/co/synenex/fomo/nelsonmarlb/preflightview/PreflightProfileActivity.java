/*
 * Shows the signed-in user's account screen. onCreate inflates the layout, points the toolbar back
 * arrow at onBackPressed, fills in the display name from the shared auth manager's profile and
 * hides the role, company and address rows. A tap on sign-out calls logOut, which builds one
 * confirmation dialog on first use and reuses it. Confirming logs out through the UX auth manager
 * and unpins every collection through PinManager. The logout observer made in onCreate is
 * registered in onStart and unregistered in onStop, so a successful logout finishes the activity
 * only while it is started. Proofing is switched on and off in the same two callbacks.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;

public class PreflightProfileActivity extends DpsActivity {

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * The sign-out confirmation uses this to unpin all collections after it asks for logout.
     */
    @Inject
    PinManager _pinManager;

    private Toolbar _toolbar;

    private TextView _titleTextView;
    private ImageView _profileAccountImageView;
    private TextView _profileNameTextView;
    private TextView _roleNameTextView;
    private TextView _companyNameTextView;
    private TextView _addressTextView;
    private View _signOutTextView;

    /**
     * Kept in a field so onStart and onStop register and unregister the same instance; it is built
     * in onCreate, which Android always runs before onStart.
     */
    IAdobeAuthLogoutObserver _logoutClient = null;
    /**
     * Created on the first sign-out tap and reused after that, so repeated taps never stack up
     * several dialogs.
     */
    private AlertDialog _logoutDialog;

    public PreflightProfileActivity() {
        // Injection happens at construction, before onCreate, so both injected fields are ready
        // before any view callback can use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preflight_profile);

        _toolbar = (Toolbar)findViewById(R.id.profile_toolbar);
        _titleTextView = (TextView)findViewById(R.id.profile_title);
        _titleTextView.setText(R.string.preflight_my_account);
        _toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        // The back arrow's accessibility label is the my-projects string.
        _toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);

        _toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );

        _profileAccountImageView = (ImageView) findViewById(R.id.drawer_profile_picture);

        _profileNameTextView = (TextView)findViewById(R.id.profile_name_text_view);
        _roleNameTextView = (TextView)findViewById(R.id.role_name_text_view);
        _companyNameTextView = (TextView)findViewById(R.id.company_name_text_view);
        _addressTextView = (TextView)findViewById(R.id.address_text_view);

        // -- SignOut button
        _signOutTextView = findViewById(R.id.sign_out);
        _signOutTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logOut();
                    }
                }
        );

        // The profile is read once here, so the name shown does not change if the profile changes
        // while the screen is open.
        final AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
        _profileNameTextView.setText(profile.getDisplayName());

        // TODO display additional fields if available
        _roleNameTextView.setVisibility(View.GONE);
        _companyNameTextView.setVisibility(View.GONE);
        _addressTextView.setVisibility(View.GONE);

        updateProfilePicture();

        // Setup logout observer
        _logoutClient = new IAdobeAuthLogoutObserver() {
            @Override
            public void onSuccess() {
                // Closing the screen happens only when the auth manager reports that logout
                // succeeded, not when the button is tapped.
                finish();
            }

            @Override
            public void onError(AdobeAuthException authError) {
                // On failure the error is only logged, and the screen stays open.
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);
            }
        };
    }

    private void updateProfilePicture() {
        // TODO: load profile picture
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here matches the unregister in onStop, so the observer never stays attached
        // to a stopped activity.
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
        ProofingService.enableProofing(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
        // Proofing follows the same start/stop window as the logout observer.
        ProofingService.disableProofing(this);
    }

    private void logOut() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
        // The dialog is built only once; later taps reach the isShowing check directly.
        if (_logoutDialog == null) {
            _logoutDialog = new AlertDialog.Builder(PreflightProfileActivity.this)
                    .setTitle(R.string.preflight_sign_out_confirmation_title)
                    .setMessage(R.string.preflight_sign_out_confirmation)
                    .setNegativeButton(R.string.preflight_sign_out_decline, null)
                    .setPositiveButton(R.string.preflight_sign_out, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The logout request is sent first and pinned collections are cleared
                            // right after; the activity finishes later, through the observer's
                            // onSuccess.
                            AdobeUXAuthManager.getSharedAuthManager().logout();
                            _pinManager.unpinAllCollections();
                        }
                    })
                    .create();

            // AlertDialog.getButton returns the buttons only after the dialog is shown, so the ids
            // are set in an OnShowListener and not right after create().
            _logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    ok.setId(R.id.preflight_signout_dialog_positive);
                    Button no = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    no.setId(R.id.preflight_signout_dialog_negative);
                }
            });
        }

        // This stops a second show() call while the reused dialog is already on screen.
        if (!_logoutDialog.isShowing()) {
            _logoutDialog.show();
        }
    }
}
