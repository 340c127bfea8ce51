// Stand-in for the sign-in service's com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher
// (the sign-in SDK is not served): which activity starts the sign-in screen and the request code its
// result comes back under.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

public class AdobeAuthSessionLauncher {

    private final Activity _activity;
    private final int _requestCode;

    private AdobeAuthSessionLauncher(Activity activity, int requestCode) {
        _activity = activity;
        _requestCode = requestCode;
    }

    Activity getActivity() {
        return _activity;
    }

    int getRequestCode() {
        return _requestCode;
    }

    public static class Builder {
        private Activity _activity;
        private int _requestCode;

        public Builder withActivity(Activity activity) {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            _requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(_activity, _requestCode);
        }
    }
}
