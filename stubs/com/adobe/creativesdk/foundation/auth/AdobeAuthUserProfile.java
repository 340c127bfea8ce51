// Stand-in for the sign-in service's com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile (the
// sign-in SDK is not served): the signed-in user as the auth server described them.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile {

    private final String _adobeId;
    private final String _displayName;
    private final String _email;

    public AdobeAuthUserProfile(String adobeId, String displayName, String email) {
        _adobeId = adobeId;
        _displayName = displayName;
        _email = email;
    }

    /**
     * The user id the auth server gave at sign-in.
     */
    public String getAdobeID() {
        return _adobeId;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getEmail() {
        return _email;
    }
}
