/*
 * Tracks play state and volume for playable content without driving any playback itself. play,
 * pause and reset each return whether the state changed. Only on a change do they notify the
 * single registered listener, passing the owning content and the new state. Volume is checked and
 * stored but reported to no one.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.delegates;

import nz.co.synenex.fomo.nelsonmarlb.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {
    /**
     * Holds one listener only; setting another replaces it, and setting null turns notifications
     * off.
     */
    private IPlayable.OnPlayStateChangedListener _listener;
    private IPlayable.PlayState _state = IPlayable.PlayState.RESET;
    private float _volume = 1f;

    private final IPlayableContent _playable;

    public ContentPlayDelegate(final IPlayableContent playable) {
        _playable = playable;
    }

    @Override
    public boolean play() {
        boolean changed = false;

        // Works from RESET or PAUSED; calling play while already playing returns false and sends
        // nothing.
        if (_state != PlayState.PLAYING) {
            changed = true;
            _state = PlayState.PLAYING;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, _state);
            }
        }

        return changed;
    }


    @Override
    public boolean pause() {
        boolean changed = false;

        // Only PLAYING can pause, so pausing from RESET returns false and a never-started item
        // never reports PAUSED.
        if (_state == PlayState.PLAYING) {
            changed = true;
            _state = PlayState.PAUSED;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, _state);
            }
        }

        return changed;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {

        }
    }

    @Override
    public boolean reset() {
        boolean changed = false;

        // Resets from either PLAYING or PAUSED.
        if (_state != PlayState.RESET) {
            changed = true;
            _state = PlayState.RESET;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, _state);
            }
        }

        return changed;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(final IPlayable.OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(final float volume) {
        // The range is inclusive: 0 and 1 are accepted, while 1.01 or -0.1 throw before anything
        // is stored.
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        boolean changed = false;

        // Uses exact float comparison, so setting the same value again returns false.
        if (_volume != volume) {
            _volume = volume;
            changed = true;
        }

        return changed;
    }

    @Override
    public float getVolume() {
        return _volume;
    }
}
