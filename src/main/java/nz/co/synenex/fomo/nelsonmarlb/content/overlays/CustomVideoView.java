/*
 * Wraps VideoView with its own State field, which prepare, play, pause, seekTo and unprepare move,
 * as do the player's prepared, completion and error callbacks that the view registers on itself.
 * Requests made before the player is ready are stored in _playWhenReady and _pendingSeek and
 * applied in onPrepared. While PLAYING, a self-reposting runnable reports the position to progress
 * listeners; every way out of PLAYING removes it and, where playback really stopped, tells
 * play-state listeners NO. Listener lists are copied before each dispatch, so a listener may add
 * or remove listeners while it is being called.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * A VideoView that keeps an explicit playback state and tells listeners when it is ready, plays or
 * pauses, progresses, finishes or fails. A play or seek asked for before the video is prepared is
 * kept and applied once it is.
 */
public class CustomVideoView extends VideoView implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * IDLE until prepare() is called; PREPARING until the player reports ready.
     */
    public enum State {
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        FINISHED
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnProgressListener {
        void onProgress(int position);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {
            YES,
            NO
        }

        void onPlayStateChange(Playing playing);
    }

    /**
     * Four progress reports a second while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 250L;

    private final List<OnReadyListener> _readyListeners = new ArrayList<OnReadyListener>();
    private final List<OnFinishedListener> _finishedListeners = new ArrayList<OnFinishedListener>();
    private final List<OnErrorListener> _errorListeners = new ArrayList<OnErrorListener>();
    private final List<OnProgressListener> _progressListeners = new ArrayList<OnProgressListener>();
    private final List<OnPlayStateChangeListener> _playStateListeners = new ArrayList<OnPlayStateChangeListener>();

    private Uri _dataUri = null;
    private State _state = State.IDLE;
    /**
     * Set by play before the player is ready; onPrepared clears it and plays, while pause,
     * unprepare and an error cancel it.
     */
    private boolean _playWhenReady = false;
    /**
     * Position to go to once prepared; -1 for none.
     */
    private int _pendingSeek = -1;

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The state check ends the loop on the first tick after playing stops.
            if (_state == State.PLAYING) {
                dispatchProgress(getCurrentPosition());
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public CustomVideoView(Context context) {
        this(context, null);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view registers itself for the player's callbacks; outside code hears of them through
        // the listener lists instead.
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    // ------------------------------------------ //
    // ------------- Playback { ---------------- //

    public void setDataUri(Uri uri) {
        // A new source releases any current player first. The pending seek is cleared after that,
        // because unprepare may have just saved the old position, so the new video starts at 0.
        if (_state != State.IDLE) {
            unprepare();
        }
        _pendingSeek = -1;
        _dataUri = uri;
    }

    /**
     * Opens the video; listeners hear onReady once the player has it.
     */
    public void prepare() {
        // Works only from IDLE with a source: calling it while preparing or prepared does nothing,
        // and without a uri the state stays IDLE.
        if (_state == State.IDLE && _dataUri != null) {
            _state = State.PREPARING;
            setVideoURI(_dataUri);
        }
    }

    /**
     * Releases the player. The position is kept as a pending seek, so a later prepare resumes there.
     */
    public void unprepare() {
        if (_state != State.IDLE) {
            // Only a prepared player has a position to save; while it is still preparing, an
            // earlier pending seek is kept as it was.
            if (isPrepared()) {
                _pendingSeek = getCurrentPosition();
            }
            // Read before the state is reset, so listeners hear NO only if playback was really
            // running.
            boolean wasPlaying = _state == State.PLAYING;
            removeCallbacks(_progressRunnable);
            stopPlayback();
            _state = State.IDLE;
            if (wasPlaying) {
                dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
            }
        }
        // Cleared even when already idle, so a play requested before any source was set is
        // dropped.
        _playWhenReady = false;
    }

    public boolean isPrepared() {
        // FINISHED still counts as prepared: the player stays open, so play and seekTo act on it
        // directly.
        return _state == State.PREPARED || _state == State.PLAYING || _state == State.PAUSED || _state == State.FINISHED;
    }

    public State getState() {
        return _state;
    }

    /**
     * Plays at once when prepared; otherwise prepares and plays when ready.
     */
    public void play() {
        if (isPrepared()) {
            // Calling play while already playing does nothing, so listeners never hear YES twice
            // and only one progress loop runs.
            if (_state != State.PLAYING) {
                start();
                _state = State.PLAYING;
                dispatchPlayState(OnPlayStateChangeListener.Playing.YES);
                // The progress loop is posted, so its first report runs on a later turn of the
                // view's message queue.
                post(_progressRunnable);
            }
        } else {
            // If the view is already PREPARING, prepare does nothing and onPrepared honours the
            // flag; with no source set, the flag waits until unprepare or pause clears it.
            _playWhenReady = true;
            prepare();
        }
    }

    @Override
    public void pause() {
        // Cleared first, so a pause during preparation cancels the deferred play.
        _playWhenReady = false;
        if (_state == State.PLAYING) {
            super.pause();
            _state = State.PAUSED;
            removeCallbacks(_progressRunnable);
            dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * Seeks now when prepared, or once prepared. With dispatchProgress the progress listeners hear
     * the new position at once.
     */
    public void seekTo(int position, boolean dispatchProgress) {
        if (isPrepared()) {
            super.seekTo(position);
            // Seeking after the end leaves the video paused at the new position rather than
            // finished.
            if (_state == State.FINISHED) {
                _state = State.PAUSED;
            }
        } else {
            // Before preparation the position is stored for onPrepared, replacing any position
            // that unprepare saved.
            _pendingSeek = position;
        }
        if (dispatchProgress) {
            // Listeners hear the requested position, not one read back from the player.
            dispatchProgress(position);
        }
    }

    /**
     * The playback position in milliseconds.
     */
    public int getProgress() {
        if (isPrepared()) {
            return getCurrentPosition();
        }
        // While unprepared, the pending seek serves as the position, and -1 (none) reads as 0.
        return _pendingSeek < 0 ? 0 : _pendingSeek;
    }

    /**
     * Releases the player and drops every listener.
     */
    public void close() {
        // unprepare runs first, so play-state listeners still hear NO if the video was playing
        // before the lists are emptied.
        unprepare();
        _readyListeners.clear();
        _finishedListeners.clear();
        _errorListeners.clear();
        _progressListeners.clear();
        _playStateListeners.clear();
    }

    // ------------- } Playback ---------------- //
    // ------------------------------------------ //

    // ------------------------------------------ //
    // ------------ Listeners { ---------------- //

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void removeOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.remove(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void removeOnErrorListener(OnErrorListener listener) {
        _errorListeners.remove(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.add(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.remove(listener);
    }

    private void dispatchProgress(int position) {
        // Iterates a copy, so a listener may remove itself during dispatch without breaking the
        // loop.
        for (OnProgressListener listener : new ArrayList<OnProgressListener>(_progressListeners)) {
            listener.onProgress(position);
        }
    }

    private void dispatchPlayState(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : new ArrayList<OnPlayStateChangeListener>(_playStateListeners)) {
            listener.onPlayStateChange(playing);
        }
    }

    // ------------ } Listeners ---------------- //
    // ------------------------------------------ //

    // ------------------------------------------ //
    // ----------- MediaPlayer { --------------- //

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A late callback after unprepare is ignored.
        if (_state != State.PREPARING) {
            return;
        }
        // A pending seek of 0 or -1 is skipped, leaving the player where it starts; whatever the
        // value, it is consumed here.
        _state = State.PREPARED;
        if (_pendingSeek > 0) {
            super.seekTo(_pendingSeek);
        }
        _pendingSeek = -1;

        // Ready listeners run before any deferred play, so they see the state as PREPARED.
        for (OnReadyListener listener : new ArrayList<OnReadyListener>(_readyListeners)) {
            listener.onReady();
        }

        if (_playWhenReady) {
            _playWhenReady = false;
            // The state is now PREPARED, so this call starts the player instead of deferring
            // again.
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The progress loop stops and the state becomes FINISHED even if playback was paused;
        // play-state listeners hear NO only when it was playing, and finished listeners always
        // run.
        removeCallbacks(_progressRunnable);
        boolean wasPlaying = _state == State.PLAYING;
        _state = State.FINISHED;
        if (wasPlaying) {
            dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
        }
        for (OnFinishedListener listener : new ArrayList<OnFinishedListener>(_finishedListeners)) {
            listener.onFinishedPlaying();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "CustomVideoView error (what=%d, extra=%d) for %s", what, extra, _dataUri);
        removeCallbacks(_progressRunnable);
        boolean wasPlaying = _state == State.PLAYING;
        // An error returns the view to IDLE, so prepare can open the source again; the pending
        // seek is kept.
        _state = State.IDLE;
        _playWhenReady = false;
        if (wasPlaying) {
            dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
        }
        for (OnErrorListener listener : new ArrayList<OnErrorListener>(_errorListeners)) {
            listener.onError(mp, what, extra);
        }
        // Handled here, so the platform shows no error dialog.
        return true;
    }

    // ----------- } MediaPlayer --------------- //
    // ------------------------------------------ //
}
