// Stand-in for the sign-in service's
// com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver (the sign-in SDK is not
// served): told by AdobeAuthManager when a sign-out has ended.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public interface IAdobeAuthLogoutObserver {
    void onSuccess();

    void onError(AdobeAuthException authError);
}
