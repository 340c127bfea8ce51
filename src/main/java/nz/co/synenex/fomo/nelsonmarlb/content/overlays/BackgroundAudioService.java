/*
 * Runs as a started service that cannot be bound, since onBind returns null. Each start reads the
 * background playable from MediaPlaybackManager, applies the intent's command to its play delegate
 * and rebuilds the notification, whose buttons and delete action start the service again with new
 * commands through commandIntent. When there is no background playable, the service stops at once.
 * Every return is START_NOT_STICKY, so the system does not restart the service after killing it.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IPlayable;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Keeps MediaPlaybackManager's background audio going after its article is left, with a
 * notification to play, pause or stop it. Each command comes as the intent's action: play, pause,
 * toggle or stop; any other (an update) only shows the notification again. The service is in the
 * foreground while the sound plays and ends once it is stopped.
 */
public class BackgroundAudioService extends Service {

    /**
     * Matched by equals in onStartCommand and set as the action by commandIntent.
     */
    static final String TOGGLE_BACKGROUND_AUDIO = "TOGGLE_BACKGROUND_AUDIO";
    static final String PLAY_BACKGROUND_AUDIO = "PLAY_BACKGROUND_AUDIO";
    static final String PAUSE_BACKGROUND_AUDIO = "PAUSE_BACKGROUND_AUDIO";
    static final String STOP_BACKGROUND_AUDIO = "STOP_BACKGROUND_AUDIO";

    /**
     * The same id is used for startForeground and notify, so each update replaces the one
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x0A0D10;
    private static final String NOTIFICATION_CHANNEL_ID = "background_audio";

    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    OverlayFactory _overlayFactory;

    /**
     * The system creates the service through this no-argument constructor, so the fields are
     * injected here from the application graph.
     */
    public BackgroundAudioService() {
        super();
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no command, which only shows the notification again.
        final String command = intent != null ? intent.getAction() : null;
        final AudioPlayable playable = _mediaManager.getBackgroundAudioPlayable();
        DpsLog.d(DpsLogCategory.AUDIO, "BackgroundAudioService: %s for %s", command, playable);

        // With nothing to play, the service drops any foreground notification and ends.
        if (playable == null) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        final IPlayable playDelegate = playable.getPlayDelegate();
        if (TOGGLE_BACKGROUND_AUDIO.equals(command)) {
            // Toggle pauses a playing sound and otherwise plays, whether it is paused or reset.
            if (playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                playDelegate.pause();
            } else {
                playDelegate.play();
            }
        } else if (PLAY_BACKGROUND_AUDIO.equals(command)) {
            playDelegate.play();
        } else if (PAUSE_BACKGROUND_AUDIO.equals(command)) {
            playDelegate.pause();
        } else if (STOP_BACKGROUND_AUDIO.equals(command)) {
            // Stop resets the sound to its start and clears the background playable, so any later
            // command ends the service in the branch above.
            playDelegate.reset();
            _mediaManager.setBackgroundAudioPlayable(null);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Reached for play, pause, toggle and any other action.
        showNotification(playable);
        return START_NOT_STICKY;
    }

    /**
     * The notification shows the sound's title and subtext, and a play or pause button and a stop
     * button; it can be swiped away only while paused.
     */
    private void showNotification(AudioPlayable playable) {
        final boolean playing = playable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING;

        RemoteViews views = _overlayFactory.getViewForAudioNotification();
        views.setTextViewText(R.id.audioNotificationTitle, playable.getDisplayTitle());
        views.setTextViewText(R.id.audioNotificationSubtext, playable.getDisplaySubtext());
        // The button shows the action it will take (pause while playing), while the small icon
        // below shows the current state the other way round.
        views.setImageViewResource(R.id.audioNotificationTogglePlay, playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
        views.setOnClickPendingIntent(R.id.audioNotificationTogglePlay, commandIntent(TOGGLE_BACKGROUND_AUDIO));
        views.setOnClickPendingIntent(R.id.audioNotificationStop, commandIntent(STOP_BACKGROUND_AUDIO));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the channel is created once, at low importance, so
        // it makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = _overlayFactory.getBuilderForAudioNotification(this);
        // Ongoing while playing, so the notification can't be swiped away; swiping a paused one
        // fires the delete intent, which stops the audio.
        builder.setChannelId(NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playing ? R.drawable.ic_media_play : R.drawable.ic_media_pause)
                .setContentTitle(playable.getDisplayTitle())
                .setContentText(playable.getDisplaySubtext())
                .setContent(views)
                .setOngoing(playing)
                .setDeleteIntent(commandIntent(STOP_BACKGROUND_AUDIO))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Notification notification = builder.build();

        // Playing keeps the service in the foreground; when paused, stopForeground(false) leaves
        // the notification up and notify posts it again as an ordinary one that can be dismissed.
        if (playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Each command's hash is its request code, so it gets its own PendingIntent;
     * FLAG_UPDATE_CURRENT refreshes an existing matching one, and FLAG_IMMUTABLE stops the
     * receiver from changing the intent.
     */
    private PendingIntent commandIntent(String command) {
        Intent intent = new Intent(this, BackgroundAudioService.class);
        intent.setAction(command);
        return PendingIntent.getService(this, command.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
