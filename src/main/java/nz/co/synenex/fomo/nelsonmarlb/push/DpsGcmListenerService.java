/*
 * Receives downstream GCM messages, logs the sender, message text and id, and posts a notification
 * only when PushService reports the user as opted in. Tapping the notification opens
 * CollectionActivity, carrying every key of the received bundle plus a marker extra that flags the
 * launch as coming from push. The service injects its own PushService from the application graph
 * in its constructor, so the application must be ready before the system creates it.
 */
package nz.co.synenex.fomo.nelsonmarlb.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class DpsGcmListenerService extends GcmListenerService {

    /**
     * Extra key and value added to the notification's intent to mark that it was launched by a
     * push notification.
     */
    public static String INTENT_SOURCE = "dpsIntentSource";
    public static String PUSH = "push";

    @Inject PushService _pushService;

    public DpsGcmListenerService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        // The "NULL" default applies only when the key is absent and is used only for logging.
        String adbId = data.getString("adb_m_id", "NULL");

        DpsLog.d(DpsLogCategory.PUSH, "From: %s", from);
        DpsLog.d(DpsLogCategory.PUSH, "Message: %s", message);
        DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adbId);

        // Messages are dropped silently when opted out; the first call may also load the stored
        // preference and start registration.
        if (_pushService.isUserOptedIn()) {
            sendNotification(message, data);
        }
    }

    private void sendNotification(String message, Bundle data) {
        Intent intent = new Intent(this, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This changes the received bundle itself, so every field of the push payload travels to
        // the activity together with the marker.
        data.putString(INTENT_SOURCE, PUSH);
        intent.putExtras(data);

        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_announcement_white)
                .setContentTitle(getString(R.string.homeScreenTitle))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new message replaces the notification already shown instead
        // of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
