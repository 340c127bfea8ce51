// Stand-in for the sign-in service's com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager
// (the sign-in SDK is not served): answers whether someone is signed in and who, and signs out,
// telling the registered logout clients.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdobeAuthManager {

    private static final AdobeAuthManager INSTANCE = new AdobeAuthManager();

    private final List<IAdobeAuthLogoutObserver> _logoutClients = new CopyOnWriteArrayList<>();

    private AdobeAuthManager() {
    }

    public static AdobeAuthManager sharedAuthManager() {
        return INSTANCE;
    }

    public boolean isAuthenticated() {
        return AdobeAuthIdentityManagementService.getSharedInstance().getAccessToken() != null;
    }

    /**
     * Null while no one is signed in.
     */
    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthIdentityManagementService.getSharedInstance().getUserProfile();
    }

    public void registerLogoutClient(IAdobeAuthLogoutObserver client) {
        if (!_logoutClients.contains(client)) {
            _logoutClients.add(client);
        }
    }

    public void unregisterLogoutClient(IAdobeAuthLogoutObserver client) {
        _logoutClients.remove(client);
    }

    /**
     * Ends the session on this device (its token and profile are forgotten), then tells every
     * registered logout client.
     */
    public void logout() {
        AdobeAuthIdentityManagementService.getSharedInstance().signOut();
        for (IAdobeAuthLogoutObserver client : _logoutClients) {
            // Only onSuccess is ever sent here, because signing out only clears the local session.
            // onError is never called.
            client.onSuccess();
        }
    }
}
