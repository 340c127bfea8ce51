package nz.co.synenex.fomo.nelsonmarlb.proofing;

import android.app.Activity;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightNavigator;

/**
 * Opened from the proofing notification. It has no screen of its own: it brings up the preflight
 * content, the projects (which reopen the last opened project) when someone is signed in, else the
 * sign-in screen, and finishes.
 */
public class ProofingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked at each launch, so a sign-out after the notification was posted leads to the
        // sign-in screen.
        if (AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            PreflightNavigator.goToDrawerActivity(this);
        } else {
            PreflightNavigator.goToLoginActivity(this);
        }
    }
}
