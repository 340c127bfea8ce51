package nz.co.synenex.fomo.nelsonmarlb.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Worker-thread registration: fetch the token, register it with the push endpoint, subscribe to
 * topics, then broadcast completion. Each step runs only when push is enabled in settings.
 */
public class RegistrationIntentService extends IntentService {

    private static final String[] TOPICS = {"global"};

    @Inject SettingsService _settingsService;
    @Inject PushService _pushService;

    public RegistrationIntentService() {
        super("RegIntentService");
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // When push is disabled no completion broadcast is sent, so PushService stays marked as
        // initialized.
        if (_settingsService.isPushEnabled()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                DpsLog.i(DpsLogCategory.PUSH, "GCM Registration Token received");

                // The return value of registerAppWithRps is ignored, so a failed endpoint call
                // still records the token as sent if the topic subscription succeeds.
                sendRegistrationToServer(token);

                // Subscribe to topic channels
                subscribeTopics(token);

                // Remember that the token has reached the server
                sharedPreferences.edit().putBoolean("pushTokenSentToServer", true).apply();
            } catch (Exception e) {
                // Any exception, including failure to get a token or to subscribe, lands here and
                // stores false.
                DpsLog.d(DpsLogCategory.PUSH, e, "Failed to complete token refresh");
                // Marks the registration as failed so it can be attempted again later.
                sharedPreferences.edit().putBoolean("pushTokenSentToServer", false).apply();
            }
            // Notify PushService that registration has finished.
            Intent registrationComplete = new Intent("PushRegistrationComplete");
            // Sent after the preference is written, because the receiver reads the preference to
            // decide between success and retry.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    /**
     * Stores the token and registers the device with the push endpoint.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        _pushService.setGcmToken(token);
        _pushService.registerAppWithRps(token, getString(R.string.gcm_defaultSenderId));
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Topic names must carry the "/topics/" prefix for subscribe to accept them.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
