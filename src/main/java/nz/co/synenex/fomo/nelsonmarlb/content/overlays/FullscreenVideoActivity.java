package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.VideoOverlayTracker;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VideoOverlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.AbstractContentViewModel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.VideoOverlayViewModel;
import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IPlayable;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * Implements a full screen video activity.
 */
public class FullscreenVideoActivity extends DpsActivity
        implements CustomVideoView.OnErrorListener,
        CustomVideoView.OnFinishedListener,
        CustomVideoView.OnReadyListener {

    private CustomVideoView _videoView = null;
    private FullscreenCustomVideoControls _videoControls = null;

    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;

    private boolean _isFirstTimeBeingReady = true;
    private boolean _needsAnalyticsStartEvent = false;

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    ViewFactory _viewFactory;

    /**
     * Set by onFinishedPlaying when the activity is not resumed and consumed once by onResume, so
     * a finish is never lost nor repeated.
     */
    private final AtomicBoolean _finishOnResume = new AtomicBoolean(false);
    /**
     * Null until first asked, then caches the device answer for the life of this instance.
     */
    private Boolean _immersiveModeEnabled = null;

    public FullscreenVideoActivity() {
        // Injection runs in the constructor so the injected fields are set before onCreate reads
        // them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get settings
        // ------------
        _videoViewModel = _mediaManager.getFullscreenVideoOverlay();
        // The activity cannot run without an overlay handed over by the media manager, so it fails
        // fast instead of showing an empty player.
        if (_videoViewModel == null)
            throw new IllegalStateException("View model did not contain the video overlay");
        
        _tracker = (VideoOverlayTracker)_videoViewModel.getTracker();
        // Registered before the view exists; the handler uses _videoView, so it must not fire
        // before onCreate completes.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
        VideoOverlay model = _videoViewModel.model;

        // Create view
        // -----------
        ViewGroup contentView = _viewFactory.createFullscreenVideoView(this);
        setContentView(contentView);

        // Find and add event handlers
        _videoView = (CustomVideoView)contentView.findViewById(R.id.videoView);
        _videoView.setDataUri(model.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        _videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle video controls
                if (_videoViewModel.model.allowPause)
                    toggleControlVisibility();
            }
        });

        _videoControls = (FullscreenCustomVideoControls)contentView.findViewById(R.id.videoControls);
        _videoControls.setCustomVideoView(_videoView);
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // If we've already played the content in this instance, reset it
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
            _videoViewModel.reset();

        getDeviceFlippedSignal().add(_deviceFlippedHandler);
    }

    @Override
    public void onReady() {
        adjustVideoControlsPositionInImmersiveMode();

        // Set seek time
        int seekTime = _videoViewModel.getSeekTime();
        // Runs on every ready event, including after each onStart re-prepare, so playback resumes
        // where onStop saved it.
        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);

        // Do we need to play automatically?
        // If we're in the context of another video, only play if we're already playing it
        // NOTE: _isFirstTimeBeingReady makes sure the automatic start outside of
        // a playing context only happens the first time the view is ready
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
            // Clearing the flag here stops the toggle play handler from sending a second start
            // event for this session.
            _needsAnalyticsStartEvent = false;

            // Track a start, or a resume when playing in context
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
            else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }

            _videoView.play();
        }
        // Cleared even when nothing played, so later ready events, such as after returning from
        // the background, never auto start.
        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        adjustVideoControlsPositionInImmersiveMode();
    }

    @Override
    public void onFinishedPlaying() {
        _tracker.trackVideoStop(_videoView.getProgress());
        _tracker.trackStop();

        // Save last location
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();

        // If not resumed, defer the finish instruction to onResume()
        if (isActivityResumed())
            finish();
        else
            _finishOnResume.set(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Flag that we need to fire the start event
        _needsAnalyticsStartEvent = true;

        _videoView.prepare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If we're meant to finish when we resume...
        if (_finishOnResume.compareAndSet(true, false))
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release video view
        if (isFinishing()) {
            // IMPORTANT: Ensure that the isPlaying and seekTime values are kept
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);

            // In context the stop is left to the view that keeps playing; outside context this
            // activity ends the session.
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }
        }

        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        _videoView.close();
    }

    @Override
    public void finish() {
        super.finish();

        // Disable the closing transition animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent rebuilds the activity so it reads the current overlay from the media
        // manager again.
        recreate();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Progress and state are only meaningful once prepared; otherwise the stored seek time and
        // playing flag stay as they were.
        if (_videoView.isPrepared()) {
            // Remember current seeking time to allow us to resume playing this video later
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);

            // Remember is playing state
            // If we're only changing configuration or finishing, the is playing state
            // reflects the current playing state of the video
            // Otherwise is playing is set explicitly to false
            if(isChangingConfigurations() || isFinishing())
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, AbstractContentViewModel.DispatchChange.NO);
            else
                _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);

        }

        // Make sure the video is paused and unprepared
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }
        // Always unprepared on stop; onStart prepares again, which fires onReady and restores the
        // seek time.
        _videoView.unprepare();

        // If we're not switching configurations or finishing, stop tracking this media
        // A record of isPlaying should have been kept in the videoViewModel above
        if (!(isChangingConfigurations() || isFinishing())) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }
    }

    @SuppressLint("NewApi")
    private void adjustVideoControlsPositionInImmersiveMode() {
        // Adjust the position of the controls if we're in immersive mode
        // Using the height, determine the offset required to bring back the top of the
        // controls control into view

        if (isImmersiveModeEnabled()) {
            // Get screen size in device-oriented mode, regardless of nav bar position
            Point deviceScreenSize = new Point();
            // getRealSize includes the navigation bar area, which immersive mode lets the content
            // cover.
            getWindowManager().getDefaultDisplay().getRealSize(deviceScreenSize);

            // Put the controls at the bottom of the screen spanning the whole width
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, _videoControls.getHeight());
            // For example, a real height of 1920 and controls 150 high give a top margin of 1770,
            // then the bottom bar height is taken off.
            params.topMargin = deviceScreenSize.y - _videoControls.getHeight();

            // A side navigation bar narrows the controls by its width instead of raising them.
            switch (_deviceUtils.getSoftNavigationBarPosition(this)) {
                case BOTTOM:
                    params.topMargin -= _deviceUtils.getSoftNavigationBarHeightInActivity(this);
                    break;
                case RIGHT:
                    params.leftMargin = 0;
                    params.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);

                    break;
                case LEFT:
                    params.leftMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
                    params.rightMargin = 0;

                    break;
            }

            _videoControls.setLayoutParams(params);
        }
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);

        // If an error occurred, do what we'd do in any other case where playback finished
        // i.e. finish the video view
        onFinishedPlaying();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);

        // Pause/resume timer to hide the controls while the user is touching the screen
        // (indicated with ACTION_DOWN)
        if (_videoControls.getVisibility() == View.VISIBLE) {
            // Holding a finger down stops the controls hiding; lifting it restarts the timer.
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
                _videoControls.setHideTimerEnabled(false);
            else if (ev.getAction() == MotionEvent.ACTION_UP)
                _videoControls.setHideTimerEnabled(true);
        }

        return result;
    }

    private void toggleControlVisibility() {
        // Any tap that toggles the controls is reported as a start of interaction.
        _tracker.trackStart(false);
        if (_videoControls.getVisibility() == View.VISIBLE) {
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        }
        else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }

    /**
     * Called whenever _videoViewModel.isPlaying changes.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            // If we have changed isPlaying to NOT - then finish this activity
            if (sender != this && !_videoViewModel.isPlaying()) {
                _videoView.close();
                finish();
            }
        }
    };

    /**
     * Called when the toggle play button is clicked.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            if (playState == IPlayable.PlayState.PLAYING) {
                // Only send the video start event once
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            }
            else if (playState == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            }
            else
                throw new IllegalArgumentException("Unexpected play state: " + playState);
        }
    };

    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            finish();
        }
    };

    private boolean isImmersiveModeEnabled() {
        // Asked once and cached, since layout changes call this often.
        if (_immersiveModeEnabled == null)
            _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled(this);

        return _immersiveModeEnabled;
    }

    private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            adjustVideoControlsPositionInImmersiveMode();
        }
    };
}
