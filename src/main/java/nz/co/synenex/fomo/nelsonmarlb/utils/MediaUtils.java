package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteControlClient;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.content.overlays.AudioPlayable;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.BackgroundAudioService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Talks to the background audio service and to the system's media button and lock screen
 * controls.
 */
@Singleton
public class MediaUtils {

    private final Context _context;
    /**
     * The receiver registered for media buttons by the last registerRemoteControlClient call.
     */
    private ComponentName _mediaButtonReceiver = null;

    @Inject
    public MediaUtils(Context context) {
        _context = context;
    }

    /**
     * Sends the command to BackgroundAudioService as the intent action, e.g.
     * "TOGGLE_BACKGROUND_AUDIO"; the service works on the background audio playable of
     * MediaPlaybackManager.
     */
    public void startBackgroundAudioService(AudioPlayable playable, String command) {
        // The playable is only logged; it is not passed to the service.
        DpsLog.d(DpsLogCategory.AUDIO, "Sending %s to the background audio service for %s", command, playable);
        final Intent intent = new Intent(_context, BackgroundAudioService.class);
        // The command travels only as the action; the intent carries no extras.
        intent.setAction(command);
        _context.startService(intent);
    }

    /**
     * Routes media buttons to the given receiver and returns a lock screen control client whose
     * button presses are delivered to that receiver as ACTION_MEDIA_BUTTON broadcasts.
     */
    @SuppressWarnings("deprecation")
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver mediaButtonReceiver) {
        final AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        // Only the receiver's class is used. Media button broadcasts go to the component of that
        // class, not to the instance passed in.
        final ComponentName receiverComponent = new ComponentName(_context, mediaButtonReceiver.getClass());
        audioManager.registerMediaButtonEventReceiver(receiverComponent);
        // This is kept so that unregisterRemoteControlClient removes the same component. A later
        // call overwrites it.
        _mediaButtonReceiver = receiverComponent;

        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(receiverComponent);
        // FLAG_IMMUTABLE stops the system from filling in or changing the intent. Request code 0
        // with an equal intent gives back the same PendingIntent on every call.
        final PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(_context, 0, mediaButtonIntent,
                PendingIntent.FLAG_IMMUTABLE);

        final RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        // These flags decide which lock screen buttons are shown: play, pause, play/pause and
        // stop, with no next or previous.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        audioManager.registerRemoteControlClient(remoteControlClient);
        return remoteControlClient;
    }

    @SuppressWarnings("deprecation")
    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        final AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        // Null after a previous unregister, so a second call only unregisters the client.
        if (_mediaButtonReceiver != null) {
            audioManager.unregisterMediaButtonEventReceiver(_mediaButtonReceiver);
            _mediaButtonReceiver = null;
        }
    }
}
