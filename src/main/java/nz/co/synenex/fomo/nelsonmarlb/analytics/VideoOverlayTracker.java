/*
 * Tracks a video overlay's analytics on top of the general overlay tracking. Overlay start and
 * stop are guarded by an atomic flag, so a start is reported once until the next stop. Video
 * start, pause, resume and stop events go to the inherited _tracker with one shared _mediaMetrics
 * map. The first video start builds the media settings from the overlay's id and the duration.
 * Pause, resume and stop are ignored with a warning until that has happened. A play-state value
 * drops repeated events, so two pauses in a row report one, and positions given in milliseconds
 * are sent as seconds.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

public class VideoOverlayTracker extends OverlayTracker {
    /**
     * Map sent with every media call; holds "mediaSettings", an optional "videoName" and the
     * latest "progress" in seconds. As a ConcurrentHashMap it cannot hold null values.
     */
    protected Map<String, Object> _mediaMetrics;
    /**
     * Last reported playback state; starts as UNINITIALIZED and decides which events count as
     * duplicates.
     */
    private VideoPlayState _videoPlayState;
    /**
     * True between an accepted trackStart and the next trackStop.
     */
    private AtomicBoolean _isOverlayStarted;

    public VideoOverlayTracker(Overlay overlay, Article article, CollectionElement element) {
        super(overlay, article, element);
        _mediaMetrics = new ConcurrentHashMap<>();
        _videoPlayState = VideoPlayState.UNINITIALIZED;
        _isOverlayStarted = new AtomicBoolean(false);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void trackStart(boolean isAutoPlay) {
        // compareAndSet lets only the first of several start calls through, even across threads; a
        // second start before a stop is dropped.
        if (_isOverlayStarted.compareAndSet(false, true)) {
            super.trackStart(isAutoPlay);
        }
    }

    @Override
    public void trackStop() {
        // A stop without a preceding start, or a repeated stop, is dropped.
        if (_isOverlayStarted.compareAndSet(true, false)) {
            super.trackStop();
        }
    }

    /**
     * The first call sets up the media settings, then VideoStart is reported unless the state is
     * already PLAYING. After a pause or stop this reports a new VideoStart, not a resume.
     */
    public void trackVideoStart(int duration, int setPosition) {
        synchronized (_videoPlayState) {
            if (_videoPlayState == VideoPlayState.UNINITIALIZED) {
                initializeMediaSettings(duration);
            }
            if (_videoPlayState != VideoPlayState.PLAYING) {
                // Milliseconds are converted to seconds and rounded up: 1500 ms gives progress
                // 2.0, and 1000 ms gives 1.0.
                _mediaMetrics.put("progress", Math.ceil(setPosition / 1000d));
                this._tracker.trackMedia("VideoStart", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    public void trackVideoStop(int setPosition) {
        // Media settings exist only after trackVideoStart, so a stop before any start is logged
        // and ignored.
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }
        synchronized (_videoPlayState) {
            // A repeated stop is not reported again; a stop from PLAYING or PAUSED both report.
            if (_videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(setPosition / 1000d));
                this._tracker.trackMedia("VideoStop", _mediaMetrics);
                _videoPlayState = VideoPlayState.STOPPED;
            }
        }
    }

    public void trackVideoPause(int setPosition) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }
        synchronized (_videoPlayState) {
            // A pause is ignored after a stop as well as after another pause.
            if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(setPosition / 1000d));
                this._tracker.trackMedia("VideoPause", _mediaMetrics);
                _videoPlayState = VideoPlayState.PAUSED;
            }
        }
    }

    public void trackVideoResume(int setPosition) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }
        synchronized (_videoPlayState) {
            // Reports whenever the state is not PLAYING, so a resume after a stop also reports and
            // switches back to PLAYING.
            if (_videoPlayState != VideoPlayState.PLAYING) {
                _mediaMetrics.put("progress", Math.ceil(setPosition / 1000d));
                this._tracker.trackMedia("VideoResume", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    /**
     * Builds the settings once per tracker. The duration is rounded down to whole seconds, e.g.
     * 90500 ms becomes 90.0. Milestones are at 25, 50 and 75 percent.
     */
    private void initializeMediaSettings(int duration) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            // Taken from the overlay metrics' "id" entry, which may be absent and then gives null.
            String videoName = (String) _overlayMetrics.getData("id");
            MediaSettings mediaSettings = Media.settingsWith(videoName, Math.floor(duration / 1000d), "Android Native Player", "Android Native Player Id");
            mediaSettings.milestones = "25,50,75";
            mediaSettings.segmentByMilestones = true;
            mediaSettings.completeCloseOffsetThreshold = 2;
            // The concurrent map rejects null values, so the name is only stored when present.
            if (videoName != null) {
                _mediaMetrics.put("videoName", videoName);
            }
            _mediaMetrics.put("mediaSettings", mediaSettings);
        } else {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }
    }

    /**
     * States used to drop duplicate media events; UNINITIALIZED holds only until the first start.
     */
    public enum VideoPlayState {
        UNINITIALIZED,
        PLAYING,
        PAUSED,
        STOPPED
    }
}
