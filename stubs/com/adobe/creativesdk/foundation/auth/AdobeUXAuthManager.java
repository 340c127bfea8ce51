// Stand-in for the sign-in service's com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager (the
// sign-in SDK is not served): starts the stand-in sign-in screen for a result and signs out through
// the shared AdobeAuthManager.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;
import android.content.Intent;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;

public class AdobeUXAuthManager {

    private static final AdobeUXAuthManager INSTANCE = new AdobeUXAuthManager();

    /**
     * Request code of the last sign-in started, so the session helper knows which result is the
     * sign-in's; -1 before any.
     */
    private volatile int _loginRequestCode = -1;

    private AdobeUXAuthManager() {
    }

    public static AdobeUXAuthManager getSharedAuthManager() {
        return INSTANCE;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    /**
     * Null while no one is signed in.
     */
    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    /**
     * Opens the sign-in screen; its result comes back to the launcher's activity under the
     * launcher's request code, RESULT_OK once a user is signed in.
     */
    public void login(AdobeAuthSessionLauncher launcher) {
        Activity activity = launcher.getActivity();
        _loginRequestCode = launcher.getRequestCode();
        activity.startActivityForResult(new Intent(activity, AdobeAuthSignInActivity.class), _loginRequestCode);
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }

    int getLoginRequestCode() {
        return _loginRequestCode;
    }
}
