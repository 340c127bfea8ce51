/*
 * Plays an overlay's sound through a MediaPlayer made on demand and driven by the inner delegate;
 * every state field is guarded by this object's monitor, which the delegate locks as well. A play
 * sets the state to PLAYING and then calls startPlayer, which either builds and prepares a new
 * player asynchronously or starts one already prepared. Once preparing ends, onPlayerPrepared
 * seeks to the saved position and starts only if the state is still PLAYING. Pause, release and
 * reset save or clear that position, and each state change is reported outside the lock, first to
 * the delegate's listener and then to the view listener.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.AudioOverlay;
import nz.co.synenex.fomo.nelsonmarlb.content.IPlayableContent;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IPlayable;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * The sound of an audio overlay, played through a MediaPlayer on the application context so it
 * can go on after the overlay's view is gone (as the background audio of MediaPlaybackManager).
 * Releasing frees the player and keeps the position; playing again prepares a new one there.
 */
public class AudioPlayable implements IPlayableContent {

    private final AudioOverlay _audioOverlay;
    private final String _displayTitle;
    private final String _displaySubtext;
    /**
     * Created with the object and the only delegate getPlayDelegate returns, so every caller
     * drives the same state.
     */
    private final AudioPlayDelegate _playDelegate = new AudioPlayDelegate();

    /**
     * Null before the first play, after a release and after a failed setDataSource.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * True only from onPrepared for the current player until it is released; start, pause and seek
     * are only called while it holds.
     */
    private boolean _prepared = false;
    /**
     * Milliseconds to resume from: saved on pause and on release while paused, and set to 0 on
     * completion and reset.
     */
    private int _position = 0;
    /**
     * Taken from each prepared player and kept after release, so the last known length stays
     * readable.
     */
    private int _duration = 0;

    /**
     * The listener of the overlay's view, told of every play state change as the delegate's own
     * listener is.
     */
    private IPlayable.OnPlayStateChangedListener _viewListener = null;

    public AudioPlayable(AudioOverlay audioOverlay, String displayTitle, String displaySubtext) {
        _audioOverlay = audioOverlay;
        _displayTitle = displayTitle;
        _displaySubtext = displaySubtext;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    public String getDisplayTitle() {
        return _displayTitle;
    }

    public String getDisplaySubtext() {
        return _displaySubtext;
    }

    /**
     * In milliseconds; 0 until the sound has been prepared once.
     */
    public synchronized int getDuration() {
        return _duration;
    }

    /**
     * Synchronized so notifyListeners, which reads through getViewListener, sees the latest
     * listener from any thread.
     */
    synchronized void setViewListener(IPlayable.OnPlayStateChangedListener listener) {
        _viewListener = listener;
    }

    synchronized IPlayable.OnPlayStateChangedListener getViewListener() {
        return _viewListener;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + _audioOverlay.id + ", " + _audioOverlay.uri + ")";
    }

    /**
     * Called only from play, with the lock held and the state already PLAYING. If a player exists
     * but is still preparing, nothing happens here, because onPlayerPrepared starts it once it is
     * ready.
     */
    private synchronized void startPlayer() {
        if (_mediaPlayer == null) {
            _prepared = false;
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    onPlayerPrepared(mp);
                }
            });
            _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion sends the position back to 0, so the next play starts from the
                    // beginning; the reset that follows returns the state to RESET and notifies
                    // both listeners.
                    synchronized (AudioPlayable.this) {
                        _position = 0;
                    }
                    _playDelegate.reset();
                }
            });
            _mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    DpsLog.e(DpsLogCategory.AUDIO, "Audio error (what=%d, extra=%d) for %s", what, extra, AudioPlayable.this);
                    // The reset makes the state RESET first, so the release that follows is not
                    // stopped by its PLAYING check and frees the player; the next play then builds
                    // a new one. Returning true marks the error as handled, so MediaPlayer does
                    // not also call the completion listener.
                    _playDelegate.reset();
                    _playDelegate.release();
                    return true;
                }
            });
            try {
                // The application context lets the sound outlive the overlay's activity; the
                // delegate's current volume is applied here, so a changeVolume made before the
                // first play still takes effect.
                _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
                _mediaPlayer.prepareAsync();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.AUDIO, e, "Cannot play %s", this);
                // The player that failed is freed and the field cleared.
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
        } else if (_prepared) {
            // A prepared player that was paused resumes from its own current position.
            _mediaPlayer.start();
        }
    }

    private synchronized void onPlayerPrepared(MediaPlayer mp) {
        // A callback from a player that is no longer the current one is ignored.
        if (mp != _mediaPlayer) {
            return;
        }
        _prepared = true;
        _duration = mp.getDuration();
        // Example: paused at 42000 ms and then released, a later play prepares a new player, seeks
        // it to 42000 and starts it there.
        if (_position > 0) {
            mp.seekTo(_position);
        }
        // If the sound was paused or reset while preparing, the player is left prepared but not
        // started.
        if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
            mp.start();
        }
    }

    /**
     * Plays the sound and tells both listeners of each change.
     */
    private class AudioPlayDelegate implements IPlayable {
        private PlayState _state = PlayState.RESET;
        private float _volume = 1f;
        private OnPlayStateChangedListener _listener = null;

        /**
         * Returns false and notifies no one if already playing; the state change and player start
         * happen under the lock, and the listeners are called after it is released.
         */
        @Override
        public boolean play() {
            synchronized (AudioPlayable.this) {
                if (_state == PlayState.PLAYING) {
                    return false;
                }
                _state = PlayState.PLAYING;
                startPlayer();
            }
            notifyListeners(PlayState.PLAYING);
            return true;
        }

        @Override
        public boolean pause() {
            synchronized (AudioPlayable.this) {
                if (_state != PlayState.PLAYING) {
                    return false;
                }
                _state = PlayState.PAUSED;
                // Before preparing ends, only the state changes; onPlayerPrepared then sees PAUSED
                // and does not start.
                if (_mediaPlayer != null && _prepared) {
                    _mediaPlayer.pause();
                    _position = _mediaPlayer.getCurrentPosition();
                }
            }
            notifyListeners(PlayState.PAUSED);
            return true;
        }

        @Override
        public void release() {
            // Does nothing while playing, so releasing can only stop a sound that is paused or
            // reset.
            synchronized (AudioPlayable.this) {
                if (_state == PlayState.PLAYING) {
                    return;
                }
                if (_mediaPlayer != null) {
                    // Only a paused, prepared player saves its position here; after a reset the
                    // position stays 0.
                    if (_prepared && _state == PlayState.PAUSED) {
                        _position = _mediaPlayer.getCurrentPosition();
                    }
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _prepared = false;
                }
            }
        }

        @Override
        public boolean reset() {
            synchronized (AudioPlayable.this) {
                if (_state == PlayState.RESET) {
                    return false;
                }
                _state = PlayState.RESET;
                _position = 0;
                // The player is kept, paused and sent back to the start rather than freed.
                if (_mediaPlayer != null && _prepared) {
                    _mediaPlayer.pause();
                    _mediaPlayer.seekTo(0);
                }
            }
            notifyListeners(PlayState.RESET);
            return true;
        }

        @Override
        public PlayState getPlayState() {
            synchronized (AudioPlayable.this) {
                return _state;
            }
        }

        @Override
        public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
            synchronized (AudioPlayable.this) {
                _listener = listener;
            }
        }

        @Override
        public boolean changeVolume(float volume) {
            // The range is checked before locking; a volume equal to the current one returns
            // false.
            if (volume < 0f || volume > 1f) {
                throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
            }
            synchronized (AudioPlayable.this) {
                if (_volume == volume) {
                    return false;
                }
                _volume = volume;
                // Without a player the new volume is stored and startPlayer applies it later.
                if (_mediaPlayer != null) {
                    _mediaPlayer.setVolume(volume, volume);
                }
            }
            return true;
        }

        @Override
        public float getVolume() {
            synchronized (AudioPlayable.this) {
                return _volume;
            }
        }

        /**
         * The listener is read under the lock but called outside it, so a listener can call back
         * into the delegate without the lock held.
         */
        private void notifyListeners(PlayState state) {
            OnPlayStateChangedListener listener;
            synchronized (AudioPlayable.this) {
                listener = _listener;
            }
            if (listener != null) {
                listener.onPlayStateChange(AudioPlayable.this, state);
            }
            OnPlayStateChangedListener viewListener = getViewListener();
            if (viewListener != null) {
                viewListener.onPlayStateChange(AudioPlayable.this, state);
            }
        }
    }
}
