// Stand-in for the sign-in service's com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper
// (the sign-in SDK is not served): follows the hosting activity's lifecycle and reports the sign-in
// status to its callback: the outcome of a sign-in when its result comes back, and on resume the
// current status whenever it differs from the one last reported.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AdobeAuthSessionHelper {

    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed,
    }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException error);
    }

    private final IAdobeAuthStatusCallback _callback;

    /**
     * Last signed-in or signed-out status reported; null before the first report.
     */
    private AdobeAuthStatus _reportedStatus = null;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        // the session lives in the shared auth manager, so there is no state to restore
    }

    public void onStart() {
    }

    public void onResume() {
        AdobeAuthStatus status = AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()
                ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut;
        if (status != _reportedStatus) {
            report(status, null);
        }
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * Results under other request codes are not the sign-in's and are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != AdobeUXAuthManager.getSharedAuthManager().getLoginRequestCode()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()) {
            report(AdobeAuthStatus.AdobeAuthLoggedIn, null);
        } else {
            report(AdobeAuthStatus.AdobeAuthLoginAttemptFailed, new AdobeAuthException("Sign-in was cancelled"));
        }
    }

    private void report(AdobeAuthStatus status, AdobeAuthException error) {
        if (status == AdobeAuthStatus.AdobeAuthLoggedIn || status == AdobeAuthStatus.AdobeAuthLoggedOut) {
            _reportedStatus = status;
        }
        _callback.call(status, error);
    }
}
