/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability, which is
 * not served. The push stand-ins in com.google.android.gms.gcm and .iid live in the app itself, so
 * they are always available: the check answers SUCCESS. The error answers stay for the codes that
 * Play services gives when it is missing, old or disabled.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * The user can mend a missing, outdated or disabled service; other codes can't be mended.
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog telling the user what to mend; null for a code the user can't mend.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "This app needs Google Play services, which is not installed.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app needs a newer version of Google Play services.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app needs Google Play services, which is disabled.";
                break;
            default:
                return null;
        }
        // requestCode is ignored: the real dialog's button leads to installing, updating or
        // enabling the service; this one only closes.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
