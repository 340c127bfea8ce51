/*
 * Tracks the user's push opt-in and drives GCM registration by starting RegistrationIntentService,
 * then reacts to that service's local "PushRegistrationComplete" broadcast. The flow runs from
 * setUserPushOptIn to registerAppWithGcm to the service, which calls back into setGcmToken and
 * registerAppWithRps before it broadcasts. _isInitialized stays true from the start of an attempt
 * and is cleared on failure, on opt-out or when Play services are unavailable, so a later opt-in
 * call or a return to online can try again. The network-change handler provides those online
 * retries and is detached after a successful registration.
 */
package nz.co.synenex.fomo.nelsonmarlb.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PushService {

    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;

    /**
     * Guards against adding the broadcast receiver twice.
     */
    private boolean _isReceiverRegistered = false;
    /**
     * True while a registration attempt is running or after one has succeeded; compareAndSet on it
     * stops a second service start.
     */
    private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
    private String _pushToken = null;
    /**
     * Null until the first Play services check; after that it caches the result for the life of
     * this instance.
     */
    AtomicBoolean _isPlayServiceAvailable = null;
    /**
     * Null until the stored preference is first applied; after that it is never reset to null.
     */
    private Boolean _isUserOptedIn = null;

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler
            = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            NetworkInfo oldNetworkInfo = (NetworkInfo) data.getOldValue();
            NetworkInfo newNetworkInfo = (NetworkInfo) data.getNewValue();

            // Acts only on a change from offline or unknown to connected; a change between two
            // connected networks is ignored.
            if ((oldNetworkInfo == null || !oldNetworkInfo.isConnected()) &&
                    (newNetworkInfo != null && newNetworkInfo.isConnected())) {
                DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with GCM.");
                // Re-applies the stored choice; if it is unchanged, opted in and not yet
                // registered, this retries registration.
                setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
            }
        }
    };

    @Inject
    public PushService() {
        // Fields are injected here, before they are used below, because the binding's
        // injectMembers runs only after the constructor returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // In preview mode or with push disabled, neither the receiver nor the network handler is
        // attached, so no automatic retry happens.
        if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
            registerReceiver();
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        }
    }

    private void registerAppWithGcm() {
        // Only the caller that flips false to true starts the service; the others return at once
        // until the flag is cleared.
        if (_isInitialized.compareAndSet(false, true)) {
            if (isPlayServicesAvailable()) {
                Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
                MainApplication.getAppContext().startService(intent);
            } else {
                // The flag is cleared so a later attempt can run, but the cached false from
                // isPlayServicesAvailable makes those attempts fail again for this instance.
                _isInitialized.set(false);
            }
        }
    }

    private void registerReceiver() {
        if (!_isReceiverRegistered) {
            // A local broadcast stays inside this process, so only RegistrationIntentService's
            // in-process broadcast reaches this receiver.
            LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(_registrationBroadcastReceiver,
                    new IntentFilter("PushRegistrationComplete"));
            _isReceiverRegistered = true;
        }
    }

    public  boolean isPlayServicesAvailable() {
        if (null == _isPlayServiceAvailable) {
            int resultCode;
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            resultCode = apiAvailability.isGooglePlayServicesAvailable(MainApplication.getAppContext());
            // Any result other than SUCCESS caches false, even when the user resolves the error
            // through the dialog.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    Activity activity = MainApplication.getCurrentActivity();
                    // The resolution dialog can only be shown over a live activity; without one,
                    // the failure is cached silently.
                    if (null != activity) {
                        apiAvailability.getErrorDialog(activity, resultCode, 9000).show();
                    }
                } else {
                    DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
                }
                _isPlayServiceAvailable = new AtomicBoolean(false);
            } else {
                _isPlayServiceAvailable = new AtomicBoolean(true);
            }
        }
        return _isPlayServiceAvailable.get();
    }

    public synchronized boolean isUserOptedIn() {
        if (null == _isUserOptedIn) {
            setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
        }
        // Safe to unbox here, because setUserPushOptIn always leaves the field non-null.
        return _isUserOptedIn;
    }

    /**
     * A null argument falls back to the app settings, for example push enabled and not preview
     * gives true; a change to false unregisters, a change to true registers.
     */
    public synchronized void setUserPushOptIn(Boolean userOptIn) {
        boolean newValue;
        if (null == userOptIn) {
            // No stored choice: default to the app's push settings
            if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
                newValue = true;
            } else {
                newValue = false;
            }
        } else {
            newValue = userOptIn;
        }

        // A first call, with the field still null, always counts as a change; an unchanged value
        // only retries registration when opted in and not yet initialized.
        if (null != _isUserOptedIn && _isUserOptedIn == newValue) {
            // Unchanged opt-in: retry registration if it hasn't completed yet
            if (_isUserOptedIn && !_isInitialized.get()) {
                registerAppWithGcm();
            }
        } else {
            _isUserOptedIn = newValue;

            if (!_isUserOptedIn) {
                userOptedOut();
            } else {
                registerAppWithGcm();
            }
        }
    }

    /**
     * The token is also handed to analytics; opting out passes null here to clear both.
     */
    public void setGcmToken(String token) {
        _pushToken = token;
        _analyticsTracker.setPushIdentifier(token);
    }

    public String getGcmToken() {
        return _pushToken;
    }

    /**
     * Stops the registration service, drops the token and clears the flag so a later opt-in
     * registers again from the start.
     */
    private void userOptedOut() {
        Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
        MainApplication.getAppContext().stopService(intent);
        setGcmToken(null);
        _isInitialized.set(false);
    }

    /**
     * Posts the device details to the current publication's push endpoint and returns false when
     * the endpoint is missing, the response is not successful or any exception occurs. It makes a
     * blocking call, so it must run off the main thread, as it does from the registration
     * service's worker thread.
     */
    public synchronized boolean registerAppWithRps(String token, String senderId) {
        boolean status = true;

        String rpsEndpoint = ((Publication)MainApplication.getPublication().getCurrent()).getPushEndpointHref();
        if (rpsEndpoint!=null && !rpsEndpoint.isEmpty()) {
            ResponseBody responseBody = null;
            try {
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("deviceToken", token);
                formBuilder.add("deviceSegment", _settingsService.getSegmentName());
                // getScreenDimension needs a current activity; if there is none, the resulting
                // exception is caught below and the call returns false.
                formBuilder.add("deviceDimension", getScreenDimension());
                // A new random value is sent on every registration call.
                formBuilder.add("userEntitlementId", UUID.randomUUID().toString());
                formBuilder.add("applicationVersion", MainApplication.getViewerVersion());
                formBuilder.add("osVersion", Build.VERSION.RELEASE);

                //For Google projects
                formBuilder.add("androidProjectNumber", senderId);
                formBuilder.add("androidModelNumber", Build.MODEL);
                String aid = Settings.Secure.getString(MainApplication.getAppContext()
                        .getContentResolver(), Settings.Secure.ANDROID_ID);
                // The Android id is optional and is left out of the form when the system returns
                // null.
                if (null != aid) {
                    formBuilder.add("androidId", aid);
                }

                Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
                        .url(rpsEndpoint)
                        .post(formBuilder.build());

                Request request = requestBuilder.build();
                String projectId = _settingsService.getProjectId();
                // The tenant and client headers are added to a copy of the request built from the
                // shared request builder.
                Request rpsRequest = request.newBuilder()
                        .addHeader("x-tenant-id", projectId)
                        .addHeader("x-notification-client-id", "pb")
                        .build();

                Call call = _httpUtils.getHttpClient().newCall(rpsRequest);
                Response response = call.execute();
                responseBody = response.body();
                // The error body is read only for logging, and the finally block below closes it.
                if (!response.isSuccessful()) {
                    DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: " + responseBody.string());
                    status = false;
                }
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: ", e);
                status = false;
            } finally {
                // Closing the body releases the connection on both the success path and the
                // failure path.
                if (null != responseBody) {
                    responseBody.close();
                }
            }
        } else {
            DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: Missing RPS endpoint!");
            status = false;
        }

        return status;
    }

    /**
     * Reports the larger side first whatever the orientation; for example, a 1080 by 1920 portrait
     * screen gives "1920x1080".
     */
    private String getScreenDimension() {
        String dimension;
        Point size = new Point();
        Display display = MainApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();
        display.getSize(size);

        if (size.x > size.y) {
            dimension = Integer.toString(size.x) + "x" + Integer.toString(size.y);
        } else {
            dimension = Integer.toString(size.y) + "x" + Integer.toString(size.x);
        }
        return dimension;
    }

    private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // Reads the flag that RegistrationIntentService writes to the default shared
            // preferences before it broadcasts.
            boolean sentToken
                    = sharedPreferences
                    .getBoolean("pushTokenSentToServer", false);
            if (sentToken) {
                DpsLog.d(DpsLogCategory.PUSH, "Token retrieved and sent to server! You can now use gcm...");
                // After success the network handler is no longer needed, so reconnects stop
                // triggering registration.
                _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            } else {
                // Clearing the flag lets the still-attached network handler or the next opt-in
                // call start a new attempt.
                _isInitialized.set(false);
                DpsLog.w(DpsLogCategory.PUSH, "An error occurred while either fetching the InstanceID token, sending the fetched token to the server or subscribing to the PubSub topic.");

            }
        }
    };
}
