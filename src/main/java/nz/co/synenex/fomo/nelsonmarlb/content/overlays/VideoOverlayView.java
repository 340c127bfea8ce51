/*
 * Puts an inflated video view and its controls in a frame and plays the overlay's video inline, or
 * hands it to FullscreenVideoActivity. The shared view model carries the seek time and playing
 * flag: this view writes them without dispatching when it plays, pauses or goes full screen, and
 * its signal handlers react when another sender changes them. Taps, the control buttons, overlay
 * actions, MediaPlaybackManager through VideoPlayDelegate, and auto start all end in play, pause,
 * reset or openFullscreen, which also report to the tracker. VideoLifecycleDelegate prepares the
 * player in view, pauses on leaving the view, and unprepares the player when outside or on exit
 * far.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.VideoOverlayTracker;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VideoOverlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.AbstractContentViewModel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.VideoOverlayViewModel;
import nz.co.synenex.fomo.nelsonmarlb.content.IPlayableContent;
import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IPlayable;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.IOverlayActionTarget;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * A video overlay: plays within its bounds, with controls, or full screen (FullscreenVideoActivity)
 * when it does not play in context or its full screen button is pressed. Its view model keeps the
 * position and whether it plays, so the inline and full screen players hand over to each other.
 * Playing makes it MediaPlaybackManager's focus content, which stops any other sound or video.
 */
public class VideoOverlayView extends FrameLayout implements IOverlayView, IPlayableContent, IOverlayActionTarget,
        HasOnGestureListener, CustomVideoView.OnReadyListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnErrorListener,
        CustomVideoView.OnPlayStateChangeListener {

    @Inject
    ViewFactory _viewFactory;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;

    private final CollectionContext _context;
    private final DynamicContentContext _contentContext;
    private final VideoOverlayViewModel _viewModel;
    private final VideoOverlay _model;
    /**
     * The view model's tracker, cast to VideoOverlayTracker, receives the start, resume, pause and
     * stop events.
     */
    private final VideoOverlayTracker _tracker;
    private final CustomVideoView _videoView;
    private final CustomVideoControls _videoControls;
    private final VideoLifecycleDelegate _lifecycleDelegate;
    /**
     * Answers MediaPlaybackManager's play, pause and reset calls by running this view's own
     * methods, and reports play state changes to it.
     */
    private final VideoPlayDelegate _playDelegate = new VideoPlayDelegate();

    /**
     * Kept here because signals hold their handlers weakly.
     */
    private final Signal.Handler<CustomVideoView> _seekTimeChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView sender) {
            // Seek time changes made by this view's own player are ignored; those from any other
            // sender are applied here.
            if (sender != _videoView) {
                _videoView.seekTo(_viewModel.getSeekTime(), true);
            }
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            // The full screen player hands back: play on here when it was playing in context.
            if (sender != VideoOverlayView.this && sender != _videoView) {
                // When the video does not play in context, play would open full screen again, so
                // it pauses instead.
                if (_viewModel.isPlaying() && _model.playInContext) {
                    play();
                } else {
                    pause();
                }
            }
        }
    };

    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            // The controls send the state they want; any state other than PLAYING pauses.
            if (playState == IPlayable.PlayState.PLAYING) {
                play();
            } else {
                pause();
            }
        }
    };

    private final Signal.Handler<Void> _fullscreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            openFullscreen();
        }
    };

    public VideoOverlayView(CollectionContext context, DynamicContentContext contentContext, VideoOverlayViewModel viewModel,
            SignalFactory signalFactory) {
        super(context.getActivity());
        // Injection must come first: the inflation below reads _viewFactory and the lifecycle
        // delegate's constructor reads _executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
        _contentContext = contentContext;
        _viewModel = viewModel;
        _model = viewModel.model;
        _tracker = (VideoOverlayTracker) viewModel.getTracker();
        // Built after _context and _model are set, since its constructor reads both.
        _lifecycleDelegate = new VideoLifecycleDelegate(signalFactory);

        _viewFactory.inflateVideoOverlayView(context.getActivity(), this);
        _videoView = (CustomVideoView) findViewById(R.id.videoView);
        _videoView.setDataUri(_model.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        _videoView.addOnPlayStateChangeListener(this);

        _videoControls = (CustomVideoControls) findViewById(R.id.videoControls);
        _videoControls.setCustomVideoView(_videoView);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.NO);
        // Controls start visible only when the model both shows them by default and allows
        // pausing; otherwise INVISIBLE hides them but keeps their space.
        _videoControls.setVisibility(_model.showControlsByDefault && _model.allowPause ? View.VISIBLE : View.INVISIBLE);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenClickedHandler);
        // The seek bar starts at the view model's stored seek time.
        _videoControls.setSeekBarProgress(viewModel.getSeekTime());

        viewModel.getSeekTimeChangedSignal().add(_seekTimeChangedHandler);
        viewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        if (_model.contentDescriptionForAutomation != null) {
            setContentDescription(_model.contentDescriptionForAutomation);
        }
        // Nothing to load before it shows.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    // region playing........................................................................................................

    private boolean isPlaying() {
        return _videoView.getState() == CustomVideoView.State.PLAYING;
    }

    /**
     * Plays within the page, or full screen when the video does not play in context.
     */
    private void play() {
        // With play in context off, every play request, including taps and auto start, becomes a
        // full screen hand-off.
        if (!_model.playInContext) {
            openFullscreen();
            return;
        }
        // Focus is set on every call, even when the player is already playing.
        _mediaManager.setFocusContent(this, _context.getFragment());
        if (!isPlaying()) {
            // Zero progress counts as a start, reported with the duration floored at 0; any later
            // position counts as a resume.
            if (_videoView.getProgress() == 0) {
                _tracker.trackVideoStart(Math.max(0, _videoView.getDuration()), 0);
            } else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            _videoView.play();
        }
        // The flag is stored without dispatching a change, and with this view as the sender.
        _viewModel.setPlaying(true, this, AbstractContentViewModel.DispatchChange.NO);
    }

    private void pause() {
        if (isPlaying()) {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }
        _viewModel.setPlaying(false, this, AbstractContentViewModel.DispatchChange.NO);
        // Saving the position on every pause lets onReady and the full screen player resume from
        // here.
        _viewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
    }

    private void reset() {
        // Read before pausing, so a stop is reported only when the video was actually playing.
        boolean wasPlaying = isPlaying();
        pause();
        if (wasPlaying) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }
        // Since getPlayState goes by progress, seeking to 0 is what lets it report RESET instead
        // of PAUSED.
        _videoView.seekTo(0, true);
        _viewModel.reset();
    }

    /**
     * Hands the video, at its position and playing or not, to FullscreenVideoActivity.
     */
    private void openFullscreen() {
        // Pauses the player directly rather than through pause, so no pause is tracked and the
        // stored flag keeps the true playing state for the full screen player.
        boolean wasPlaying = isPlaying();
        if (wasPlaying) {
            _videoView.pause();
        }
        _viewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
        _viewModel.setPlaying(wasPlaying, this, AbstractContentViewModel.DispatchChange.NO);
        _mediaManager.setFocusContent(this, _context.getFragment());
        // The full screen activity gets its video through the manager, since the intent carries no
        // extras.
        _mediaManager.setFullscreenVideoOverlay(_viewModel);
        _context.getActivity().startActivity(new Intent(_context.getActivity(), FullscreenVideoActivity.class));
    }

    @Override
    public void onReady() {
        int seekTime = _viewModel.getSeekTime();
        // A stored time of 0 needs no seek; for example, a stored 5000 is sought to once the
        // player is ready.
        if (seekTime > 0) {
            _videoView.seekTo(seekTime, true);
        }
    }

    @Override
    public void onFinishedPlaying() {
        // Records the end position before reset clears the view model, then rewinds so the next
        // play sees zero progress and is tracked as a start.
        _tracker.trackVideoStop(_videoView.getProgress());
        _tracker.trackStop();
        _viewModel.setFinishedSeekTime(_videoView.getProgress());
        _viewModel.reset();
        _videoView.seekTo(0, true);
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        // Logs the overlay id and the player's codes, then clears the view model; the player
        // itself is left as it is.
        DpsLog.e(DpsLogCategory.VIDEO, "Video overlay %s failed (what=%d, extra=%d)", _model.id, what, extra);
        _viewModel.reset();
    }

    @Override
    public void onPlayStateChange(Playing playing) {
        // Every player change is passed on, and notifyListener filters out the ones that do not
        // change the play state.
        _playDelegate.notifyListener();
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    // endregion

    // region IOverlayActionTarget...........................................................................................

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type currentEvent) {
        // The action runs on the UI thread, and done is called only after it, even for action
        // types this view ignores.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (action.type) {
                    case PLAY:
                        play();
                        break;
                    case PAUSE:
                        pause();
                        break;
                    case STOP:
                        reset();
                        break;
                    default:
                        break;
                }
                delegate.done();
            }
        });
    }

    // endregion

    // region IOverlayView...................................................................................................

    @Override
    public Overlay getData() {
        return _model;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        return 0;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Sets the type on this frame with no paint and always reports success.
        setLayerType(layerType, null);
        return true;
    }

    // endregion

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * A tap plays; while playing it shows the controls when pausing is allowed.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap while not playing is tracked as a manual start (false) and plays; while
            // playing, it only shows the controls and turns on their hide timer, and only when
            // pausing is allowed.
            if (!isPlaying()) {
                _tracker.trackStart(false);
                play();
            } else if (_model.allowPause) {
                _videoControls.setVisibility(View.VISIBLE);
                _videoControls.setHideTimerEnabled(true);
            }
            return true;
        }
    };

    /**
     * Drives the video for MediaPlaybackManager.
     */
    private class VideoPlayDelegate implements IPlayable {
        private OnPlayStateChangedListener _listener = null;
        private float _volume = 1f;
        /**
         * Starts as RESET, so the first notification goes out only once the state differs from
         * that.
         */
        private PlayState _notifiedState = PlayState.RESET;

        @Override
        public boolean play() {
            // Play, pause and reset each return whether the state changed, judged before acting.
            boolean changed = !isPlaying();
            VideoOverlayView.this.play();
            return changed;
        }

        @Override
        public boolean pause() {
            boolean changed = isPlaying();
            VideoOverlayView.this.pause();
            return changed;
        }

        @Override
        public void release() {
            // A playing video keeps its player; only a paused or reset one is unprepared.
            if (!isPlaying()) {
                _videoView.unprepare();
            }
        }

        @Override
        public boolean reset() {
            boolean changed = getPlayState() != PlayState.RESET;
            VideoOverlayView.this.reset();
            return changed;
        }

        @Override
        public PlayState getPlayState() {
            if (isPlaying()) {
                return PlayState.PLAYING;
            }
            // Any progress above 0 while not playing counts as PAUSED, and 0 counts as RESET.
            return _videoView.getProgress() > 0 ? PlayState.PAUSED : PlayState.RESET;
        }

        @Override
        public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
            _listener = listener;
        }

        @Override
        public boolean changeVolume(float volume) {
            // Both ends are allowed: 0 and 1 pass, while 1.5 or -0.1 throws.
            if (volume < 0f || volume > 1f) {
                throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
            }
            boolean changed = _volume != volume;
            _volume = volume;
            return changed;
        }

        @Override
        public float getVolume() {
            return _volume;
        }

        void notifyListener() {
            PlayState state = getPlayState();
            // Skipped when there is no listener or the state is unchanged, e.g. two pause events
            // in a row notify once; with no listener, _notifiedState is not updated either.
            if (_listener != null && state != _notifiedState) {
                _notifiedState = state;
                _listener.onPlayStateChange(VideoOverlayView.this, state);
            }
        }
    }

    /**
     * Opens the video once in view, pauses it on leaving the view and frees the player once outside;
     * plays on auto start.
     */
    private class VideoLifecycleDelegate extends OverlayLifecycleDelegate {

        VideoLifecycleDelegate(SignalFactory signalFactory) {
            // Passes the model's autoStart flag and delay, the collection context and the executor
            // to the base class, which calls onAutoStart.
            super(VideoOverlayView.this, _context.getOverlayBindingActionService(), _model.autoStart, _model.autoStartDelay, _context,
                    _executor, signalFactory);
        }

        @Override
        public void onAutoStart() {
            // Auto start is tracked as automatic (true), and both tracking and play run on the UI
            // thread.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _tracker.trackStart(true);
                    play();
                }
            });
        }

        @Override
        public void onInView() {
            super.onInView();
            // The player is prepared only once the video is in view, after the base handling.
            _videoView.prepare();
        }

        @Override
        public void onExitInView() {
            super.onExitInView();
            // Leaving the view pauses the video and saves its position in the view model.
            pause();
        }

        @Override
        public void onOutside() {
            super.onOutside();
            // Unprepares without checking whether the video is playing, unlike release; the next
            // onInView prepares it again.
            _videoView.unprepare();
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            // Exit far frees the player the same way as outside.
            _videoView.unprepare();
        }
    }
}
