/*
 * A FrameLayout overlay for a CustomVideoView with a play/pause button, a fullscreen button and a
 * seek bar. The constructor gets its factories by injection, inflates the child views and turns
 * button clicks into signals that owners reach through the package-level getters. After
 * setCustomVideoView, the video view's ready, progress and play-state callbacks update the seek
 * bar and the play icon. Seek-bar drags pause the video, seek it and resume it. A posted runnable
 * hides the overlay four seconds after the last interaction.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IPlayable;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * Provides two buttons, a fullscreen button and a play/pause button.
 * Play/pause button state is controlled according to the state of the
 * video view that this controls overlays.
 */
public class CustomVideoControls extends FrameLayout implements
        SeekBar.OnSeekBarChangeListener,
        CustomVideoView.OnPlayStateChangeListener,
        CustomVideoView.OnProgressListener,
        CustomVideoView.OnReadyListener {


    @Inject
    SignalFactory _signalFactory;

    @Inject
    ViewFactory _viewFactory;

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
    private final ImageView _togglePlayButton, _fullscreenButton;
    private final SeekBar _seekBar;
    protected CustomVideoView _videoView;
    /**
     * Position saved by setSeekBarProgress and applied in onReady, after the seek bar's max has
     * been set to the duration; 0 starts from the beginning.
     */
    private int _seekToWhenReady = 0;
    /**
     * Set on drag start only if the video was playing, then read and cleared on drag end.
     */
    private boolean _wasPlaying;

    /**
     * Posted by setHideTimerEnabled; removing and reposting it restarts the countdown.
     */
    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Should just be invisible
            setVisibility(INVISIBLE);
        }
    };


    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection must come before the next line, since _signalFactory is null until the
        // application graph fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();

        _fullscreenClickedSignal = _signalFactory.createSignal();


        // The layout must be inflated into this view before the findViewById lookups below, or
        // they return null.
        _viewFactory.inflateVideoControls(getContext(), this);
        _togglePlayButton = (ImageView) dpsFindViewById(R.id.buttonTogglePlay);
        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before a video view is attached do nothing: no signal is sent and the
                // hide timer is not touched.
                if (_videoView != null) {

                    // Dispatches the requested state, the opposite of the current one (playing
                    // gives PAUSED), and leaves playback to listeners; the icon changes only when
                    // the video view reports back through onPlayStateChange.
                    if (_videoView.isPlaying()) {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    } else {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }

                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageView) dpsFindViewById(R.id.buttonFullscreen);
        _fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Void signal, so the payload is always null.
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar) dpsFindViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
    }


    // ------------------------------------------ //
    // --------- Events/Properties { ---------- //

    /**
     * Attaches these controls to the given video view, detaching them from the previous one.
     */
    public void setCustomVideoView(CustomVideoView videoView) {
        // Remove received events from current _videoView instance
        if (_videoView != null) {
            // Detach from the old view first so its events stop updating this overlay.
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }

        // videoView must be non-null, since the listener registrations below dereference it.
        _videoView = videoView;

        // Start receiving events
        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress) {
        // The value is kept because SeekBar clamps progress to its current max: before onReady,
        // 30000 would become the default max of 100, and onReady reapplies 30000 once the max is
        // the duration.
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    // ----------- } Events/Properties ------------ //
    // ------------------------------------------ //


    // ------------------------------------------ //
    // ---------- Helper Functions { ----------- //

    public void setHideTimerEnabled(boolean enable) {
        // Calls while the overlay is not visible are ignored.
        if (getVisibility() == View.VISIBLE) {
            if (enable) {
                // Removing first means repeated interaction restarts a full 4000 ms delay instead
                // of stacking several hide runnables.
                removeCallbacks(_hideControlsRunnable);
                this.postDelayed(_hideControlsRunnable, 4000L);
            } else {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    void setFullscreenState(FullscreenState state) {
        if (state == null) {
            // Null is rejected outright rather than treated as NO.
            throw new IllegalArgumentException("State must be non-null!");
        }
        if (state == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_collapse));
        } else {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_expand));
        }

    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    // Wrapper around findViewById
    public View dpsFindViewById(int id) {
        return findViewById(id);
    }


    public enum FullscreenState {
        YES,
        NO
    }

    // ---------- } Helper Functions ----------- //
    // ------------------------------------------ //


    // ------------------------------------------ //
    // ------------ Interfaces { --------------- //

    @Override
    public void onReady() {
        if (_videoView != null) {
            // Setting the range to the duration lets the positions from onProgress and seekTo map
            // directly onto the seek bar.
            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    @Override
    public void onProgress(int position) {
        // A programmatic update reaches onProgressChanged with fromUser false, so it doesn't
        // trigger a seek back into the video.
        _seekBar.setProgress(position);
    }

    @Override
    public void onPlayStateChange(Playing playing) {
        Resources res = getResources();

        // The icon shows the action available: pause while playing, play otherwise.
        if (playing == Playing.YES) {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_media_pause));
        } else {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_media_play));
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the video, and each one also restarts the hide timer.
        if (_videoView != null && fromUser) {
            _videoView.seekTo(_seekBar.getProgress(), true);
            setHideTimerEnabled(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _wasPlaying = true;
            }
            // The video is paused during every drag, whatever its state, so that progress
            // callbacks do not move the bar under the user's finger.
            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            if (_wasPlaying) {
                // Playback resumes only if it was playing when the drag began; clearing the flag
                // stops a later drag of a paused video from resuming it.
                _videoView.play();
            }
            _wasPlaying = false;
        }
    }

    // ----------- } Interfaces --------------- //
    // ------------------------------------------ //
}
