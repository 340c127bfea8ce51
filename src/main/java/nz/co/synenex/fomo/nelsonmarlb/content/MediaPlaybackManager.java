/*
 * Singleton that coordinates one focused foreground playable and one background audio playable, so
 * they do not play over each other. Each setter pauses and releases whatever it replaces through
 * stopPlayables. Background audio is also mirrored into a notification service and a
 * RemoteControlClient through MediaUtils. Foreground playback pauses when the attached fragment's
 * stopped signal fires, except during configuration changes. As a BroadcastReceiver it pauses
 * audio when output becomes noisy and turns media-button releases into background-audio service
 * commands. Only the fullscreen video accessors are synchronized.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.AudioOverlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionFragment;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.VideoOverlayViewModel;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IPlayable;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.AudioPlayable;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.MediaUtils;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    @Inject
    MediaUtils _mediaUtils;

    /**
     * Static, so the background playable is shared by every instance of this class, not only the
     * graph's singleton.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    private IPlayableContent _foregroundPlayable = null;
    /**
     * Non-null only while a background playable exists; setBackgroundAudioPlayable registers and
     * unregisters it.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;
    /**
     * The fragment whose stopped signal currently has the pause handler attached.
     */
    private CollectionFragment _fragment = null;

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
    {
        @Override
        public void onPlayStateChange(IPlayableContent playableContent, IPlayable.PlayState state)
        {
            // Events from any playable other than the current background one are ignored by
            // identity.
            if (_backgroundAudioPlayable == playableContent)
            {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

                // update RemoteControlClient with the change
                if (_backgroundAudioRemoteControlClient != null)
                {
                    // Any state other than PLAYING is reported as paused.
                    int playbackState = (state == IPlayable.PlayState.PLAYING) ?
                            RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED;
                    _backgroundAudioRemoteControlClient.setPlaybackState(playbackState);
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            // A null activity, or a stop caused by a configuration change, leaves playback
            // running.
            if (_fragment.getActivity() != null && !_fragment.getActivity().isChangingConfigurations())
            {
                if (_foregroundPlayable != null)
                {
                    _foregroundPlayable.getPlayDelegate().pause();
                    _foregroundPlayable.getPlayDelegate().release();

                    // The reference is dropped only when the activity is finishing, so a merely
                    // stopped screen keeps its focused playable.
                    if (_fragment.getActivity().isFinishing())
                        _foregroundPlayable = null;
                }
            }
        }
    };

    @Inject
    public MediaPlaybackManager()
    {
        // Without an application object, _mediaUtils stays null until the adapter's injectMembers
        // sets it.
        if (MainApplication.getApplication() != null)
            MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel fullscreenVideoOverlay)
    {
        _fullscreenVideoOverlay = fullscreenVideoOverlay;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay()
    {
        return _fullscreenVideoOverlay;
    }

    public void setFocusContent(IPlayableContent foregroundPlayable, CollectionFragment fragment)
    {
        // Passing the current playable again does nothing, even if the fragment differs.
        if (_foregroundPlayable != foregroundPlayable)
        {
            // Focusing new content stops background audio, while clearing focus with null lets it
            // continue; the old foreground playable is always stopped.
            stopPlayables(foregroundPlayable != null, true);

            _foregroundPlayable = foregroundPlayable;
            if (_fragment != fragment)
            {
                // The pause handler is moved from the old fragment's signal to the new one, so
                // only one fragment can pause playback.
                if (_fragment != null)
                    _fragment.getStoppedSignal().remove(_fragmentPausedHandler);
                _fragment = fragment;
                if (_fragment != null)
                    _fragment.getStoppedSignal().add(_fragmentPausedHandler);
            }
        }
    }

    public void setBackgroundAudioPlayable(AudioPlayable audioPlayable)
    {
        if (_backgroundAudioPlayable != audioPlayable)
        {
            // The old background audio is always stopped; foreground content is stopped only when
            // new audio replaces it, not when audio is cleared.
            stopPlayables(true, audioPlayable != null);

            if (_backgroundAudioPlayable != null)
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            _backgroundAudioPlayable = audioPlayable;

            if (_backgroundAudioPlayable != null)
            {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Called right away so the notification reflects the new playable's current state
                // without waiting for a change.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs even when the playable did not change, so each call with audio present re-registers
        // the client and rewrites its metadata.
        if (_backgroundAudioPlayable != null) // audio playable available, register remote control interface to update lock screen state
        {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            // One subtext fills author, artist and album alike.
            String subtext = _backgroundAudioPlayable.getDisplaySubtext();
            RemoteControlClient.MetadataEditor metadataEditor = _backgroundAudioRemoteControlClient.editMetadata(true);
            metadataEditor
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subtext)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());
            metadataEditor.apply();

            // The lock-screen state is set to playing here whatever state the delegate reported.
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if (_backgroundAudioRemoteControlClient != null) // unregister if no background audio playable
        {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    private void stopPlayables(boolean stopBackground, boolean stopForeground)
    {
        // The background reference is kept after release; callers that stop it replace the
        // reference themselves.
        if (_backgroundAudioPlayable != null && stopBackground)
        {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && stopForeground)
        {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            // Unlike background audio, the foreground reference is cleared here.
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    public void onFocusEntityChanged()
    {
        if (_foregroundPlayable != null)
        {
            // Resets rather than pauses, then drops the focused playable; background audio is left
            // alone.
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();

            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // Read for every intent; only the media-button branch uses it.
        final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            // Only audio content is paused on noisy output; other foreground playables keep
            // playing.
            if (_foregroundPlayable instanceof AudioPlayable)
            {
                IPlayable foregroundAudio = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audioOverlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s",
                        audioOverlay.id);
                foregroundAudio.pause();
            }

            if (_backgroundAudioPlayable != null)
            {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s",
                        _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null && keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
            String command = null;
            // Acting on the key release only gives one command per press instead of one for each
            // of down and up; the headset hook behaves like play/pause.
            switch (keyEvent.getKeyCode())
            {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    command = "TOGGLE_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    command = "STOP_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    command = "PLAY_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    command = "PAUSE_BACKGROUND_AUDIO";
                    break;
                default:
                    break;
            }

            // Unlisted key codes leave command null and send nothing.
            if (command != null)
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, command);
        }
    }
}
