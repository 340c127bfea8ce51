// Stand-in for the sign-in service's
// com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService (the sign-in SDK
// is not served): signs a user in against the app's auth ("amas") endpoint and keeps the session (access
// token and profile) in the app's shared preferences, so it outlives the process.
//
// Sign-in request: POST <amas endpoint>/signin, form fields "username" and "password".
// Answer 200: {"id": user id, "name": display name, "email": email, "access_token": token};
// any other status fails the sign-in, with {"error": message} as its message when given.
package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdobeAuthIdentityManagementService {

    private static final AdobeAuthIdentityManagementService INSTANCE = new AdobeAuthIdentityManagementService();

    private static final String PREFERENCES_NAME = "AdobeAuthSession";

    private final OkHttpClient _httpClient = new OkHttpClient();

    private AdobeAuthIdentityManagementService() {
    }

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return INSTANCE;
    }

    /**
     * Null while no one is signed in.
     */
    public String getAccessToken() {
        return getPreferences().getString("access_token", null);
    }

    /**
     * Null while no one is signed in.
     */
    public AdobeAuthUserProfile getUserProfile() {
        SharedPreferences preferences = getPreferences();
        if (preferences.getString("access_token", null) == null) {
            return null;
        }
        return new AdobeAuthUserProfile(preferences.getString("id", null),
                preferences.getString("name", null), preferences.getString("email", null));
    }

    /**
     * Blocks on the network, so it must not run on the UI thread. On success the user is signed in;
     * on any failure the session is left as it was.
     */
    public void signIn(String userName, String password) throws AdobeAuthException {
        String endpoint;
        try {
            endpoint = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class).getAuthEndpoint();
        } catch (IOException e) {
            throw new AdobeAuthException("The sign-in service could not be found", e);
        }

        Request request = new Request.Builder()
                .url(endpoint + "/signin")
                .post(new FormBody.Builder().add("username", userName).add("password", password).build())
                .build();

        try (Response response = _httpClient.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";

            if (!response.isSuccessful()) {
                String message = "Sign-in failed (HTTP " + response.code() + ")";
                try {
                    message = new JSONObject(body).getString("error");
                } catch (JSONException ignored) {
                    // no message from the server
                }
                throw new AdobeAuthException(message);
            }

            JSONObject json = new JSONObject(body);
            AdobeAuthUserProfile profile = new AdobeAuthUserProfile(json.getString("id"),
                    json.optString("name", null), json.optString("email", null));
            setSession(json.getString("access_token"), profile);
        } catch (IOException | JSONException e) {
            throw new AdobeAuthException("Sign-in failed: " + e.getMessage(), e);
        }
    }

    public void signOut() {
        setSession(null, null);
    }

    private SharedPreferences getPreferences() {
        return MainApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private synchronized void setSession(String accessToken, AdobeAuthUserProfile profile) {
        SharedPreferences.Editor editor = getPreferences().edit().clear();
        if (accessToken != null) {
            editor.putString("access_token", accessToken)
                  .putString("id", profile.getAdobeID())
                  .putString("name", profile.getDisplayName())
                  .putString("email", profile.getEmail());
        }
        editor.apply();
    }
}
