/*
 * Runs the sign-in screen. The learn-more button opens a URL from resources, and the sign-in
 * button either goes straight to the drawer when already authenticated or starts login with
 * request code 2002. When MainApplication.isPreflight() is true, onCreate creates an
 * AdobeAuthSessionHelper, and the lifecycle callbacks and onActivityResult are forwarded to it.
 * The helper reports login status through _statusCallback. On login the callback checks the
 * account id against the one stored under PreflightAccountInfo, updates it and opens the drawer;
 * on logout it clears the saved accounts and the remembered publication.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

public class PreflightLoginActivity extends DpsActivity {

    @Inject PinManager _pinManager;
    @Inject PreferencesService _preferenceService;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject PreflightModel _preflightModel;
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
    /**
     * Stays null unless running in preflight mode, which is why every forwarding method checks it
     * first.
     */
    public AdobeAuthSessionHelper _authSessionHelper = null;
    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback()
    {
        @Override
        public void call(AdobeAuthSessionHelper.AdobeAuthStatus status, AdobeAuthException error) {
            if(status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");
                // Check if the user's account is different than the last account that logged in
                // if so, unpin all pinned collections
                String preflightAccountID = _preferenceService.getString("PreflightAccountInfo");
                String accountID = _uxAuthManager.getUserProfile().getAdobeID();
                // Example: stored "A" and new "B" unpins everything, as does a first login with
                // nothing stored; stored "B" and new "B" keeps the pins.
                if (preflightAccountID == null || !preflightAccountID.equals(accountID)) {
                    _pinManager.unpinAllCollections();
                }
                // Written on every login, so the next login compares against the most recent
                // account.
                _preferenceService.setString("PreflightAccountInfo", accountID);
                // Proceed with login
                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
            } else if(status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");
                _preflightModel.clearAccounts();
                // Clearing this key stops the drawer's onStart from reopening the last collection
                // for the next user.
                _preferenceService.setString("PreflightPublication", null);
            } else if(status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
                // A failed attempt is only logged, and the user stays on this screen.
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
            } else if(status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };

    public PreflightLoginActivity() {
        // Injects in the constructor so all four services are set before onCreate or any auth
        // callback uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the status bar translucent
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Set layout
        setContentView(R.layout.activity_preflight_login);

        // Learn more button
        View learnMoreButton = findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _externalIntentHandler.handleUri(Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
            }
        });

        // Sign in button
        View signInButton = findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreflightSignInPressed();
            }
        });

        if(MainApplication.isPreflight()) {
            // Adobe SUSI flow
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            // The saved state is passed on so the helper can restore its session state after the
            // activity is recreated.
            _authSessionHelper.onCreate(savedInstanceState);
        }
    }

    public void onPreflightSignInPressed() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");
        // If already authenticated, the drawer opens without starting a second login.
        if (_uxAuthManager.isAuthenticated()) {
            // Already signed in
            PreflightNavigator.goToDrawerActivity(this);
        }
        else {
            // The login result returns through onActivityResult with this request code.
            _uxAuthManager.login(new AdobeAuthSessionLauncher.Builder().withActivity(this).withRequestCode(2002).build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (_authSessionHelper != null) {
            _authSessionHelper.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (_authSessionHelper != null) {
            _authSessionHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_authSessionHelper != null) {
            _authSessionHelper.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (_authSessionHelper != null) {
            _authSessionHelper.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_authSessionHelper != null) {
            _authSessionHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the login result to the helper before the superclass sees it; without a helper the
        // result goes only to super.
        if (_authSessionHelper != null) {
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
