/*
 * Stand-in for Google Play services' com.google.android.gms.iid.InstanceID, which is not served.
 * Tokens are made on this machine: each app install gets a random id, kept in its own shared
 * preferences, and a token is that id joined to the sender and scope it was asked for, so the
 * same install asking again gets the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES = "com.google.android.gms.iid";
    private static final String ID_KEY = "id";

    private final SharedPreferences _preferences;

    private InstanceID(Context context) {
        _preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The install's id, made on first use.
     */
    private synchronized String getId() {
        String id = _preferences.getString(ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            _preferences.edit().putString(ID_KEY, id).commit();
        }
        return id;
    }

    /**
     * @param authorizedEntity the sender id the token lets send to this install
     * @param scope the token's use, such as GoogleCloudMessaging.INSTANCE_ID_SCOPE
     * @throws IOException when the sender or scope is missing, as the real service refuses them
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        // The token is built locally from the stored id, unlike Play services, which fetches it
        // from Google's servers.
        return getId() + ":" + scope + ":" + authorizedEntity;
    }
}
