/*
 * Shows a play or pause image for an audio overlay and turns taps, bound actions and auto start
 * into play and pause calls on an AudioPlayable. The constructor adopts MediaPlaybackManager's
 * current background playable when it belongs to the same overlay, so a rebuilt view shows and
 * controls the sound that is already playing; otherwise it makes a new one. AudioLifecycleDelegate
 * drives loading: from FAR inward the first play and pause assets are decoded on the background
 * executor and handed back to the main thread, and once outside they are released. Play-state
 * changes reach the view through the playable's single view-listener slot, and they only trigger a
 * redraw.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.AudioOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.content.IPlayableContent;
import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IPlayable;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.IOverlayActionTarget;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.image.RefCountedBitmap;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.MediaUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * The play/pause control of an audio overlay: its play image while the sound is not playing, its
 * pause image while it is. The sound plays as MediaPlaybackManager's background audio, so it goes
 * on (with its notification from BackgroundAudioService) after the article is left; a view built
 * again for the same overlay takes the playing sound back.
 */
public class AudioOverlayView extends View implements IOverlayView, IOverlayActionTarget, HasOnGestureListener {

    private final CollectionContext _context;
    private final DynamicContentContext _contentContext;
    private final AudioOverlay _model;
    private final BackgroundExecutor _executor;
    private final ThreadUtils _threadUtils;
    private final MediaPlaybackManager _mediaManager;
    private final BitmapFactory _bitmapFactory;
    private final BitmapUtils _bitmapUtils;
    /**
     * Either the manager's background playable for this same overlay or a new one; it is final, so
     * the view controls one sound for its whole life.
     */
    private final AudioPlayable _playable;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Touched on the main thread only.
     */
    private RefCountedBitmap _playBitmap = null;
    private RefCountedBitmap _pauseBitmap = null;
    /**
     * Set when a decode starts, not when it ends, so it also marks a decode in flight; unload
     * clears it, and that tells a pending decode result to throw its bitmaps away.
     */
    private boolean _loaded = false;

    private final IPlayable.OnPlayStateChangedListener _playStateListener = new IPlayable.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState playState) {
            // postInvalidate rather than invalidate, so the redraw request is accepted from
            // whatever thread reports the change; onDraw then reads the new state.
            postInvalidate();
        }
    };

    public AudioOverlayView(CollectionContext context, DynamicContentContext contentContext, AudioOverlay model,
            BackgroundExecutor executor, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaManager,
            BitmapFactory bitmapFactory, BitmapUtils bitmapUtils, SignalFactory signalFactory) {
        super(context.getActivity());
        _context = context;
        _contentContext = contentContext;
        _model = model;
        _executor = executor;
        _threadUtils = threadUtils;
        _mediaManager = mediaManager;
        _bitmapFactory = bitmapFactory;
        _bitmapUtils = bitmapUtils;
        _lifecycleDelegate = new AudioLifecycleDelegate(signalFactory);

        // The background playable is adopted only when both the overlay id and the uri match, so
        // the new view reflects its state at once; a different sound, or none, gets a fresh
        // playable carrying the article and collection titles.
        AudioPlayable background = mediaManager.getBackgroundAudioPlayable();
        if (background != null && background.getAudioOverlay().id.equals(model.id)
                && background.getAudioOverlay().uri.equals(model.uri)) {
            _playable = background;
        } else {
            _playable = new AudioPlayable(model, contentContext.getDynamicContent().getTitle(), context.getCollection().getTitle());
        }
        // The playable holds one view listener, so registering here takes it over from any earlier
        // view of the same overlay.
        _playable.setViewListener(_playStateListener);

        // With no images there is nothing to load, so the overlay is ready at once; load returns
        // early in the same case.
        if (model.playAssets.isEmpty() && model.pauseAssets.isEmpty()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
        if (model.contentDescriptionForAutomation != null) {
            setContentDescription(model.contentDescriptionForAutomation);
        }
    }

    private boolean isPlaying() {
        return _playable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING;
    }

    /**
     * Makes the sound the background audio, which stops any other playing sound or video, and
     * plays it.
     */
    private void play() {
        // The playable is handed to the manager only when it is not already the background one, so
        // replaying the current sound does not switch it again.
        if (_mediaManager.getBackgroundAudioPlayable() != _playable) {
            _mediaManager.setBackgroundAudioPlayable(_playable);
        }
        _playable.getPlayDelegate().play();
    }

    private void pause() {
        _playable.getPlayDelegate().pause();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The pause image is used while playing and the play image otherwise. If that one is
        // missing, the other is drawn in both states; for example, a model with only a play asset
        // always shows it. Nothing is drawn until decoding finishes.
        RefCountedBitmap shown = isPlaying() ? _pauseBitmap : _playBitmap;
        if (shown == null) {
            shown = isPlaying() ? _playBitmap : _pauseBitmap;
        }
        if (shown != null && shown.getBitmap() != null) {
            canvas.drawBitmap(shown.getBitmap(), null, new Rect(0, 0, getWidth(), getHeight()), _paint);
        }
    }

    // region loading........................................................................................................

    private void load() {
        // Registered again on every load, because onExitFar clears it and load runs again when the
        // view comes back to FAR.
        _playable.setViewListener(_playStateListener);
        // load runs on FAR, NEAR and IN VIEW, so the flag limits it to one decode until unload.
        if (_loaded || (_model.playAssets.isEmpty() && _model.pauseAssets.isEmpty())) {
            return;
        }
        _loaded = true;
        // Only the first asset of each list is used; an empty list gives no image for that state.
        final Asset playAsset = _model.playAssets.isEmpty() ? null : _model.playAssets.get(0);
        final Asset pauseAsset = _model.pauseAssets.isEmpty() ? null : _model.pauseAssets.get(0);
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Decoding runs on the background executor, and the results go back to the main
                // thread before any field is touched.
                final RefCountedBitmap play = playAsset == null ? null : _bitmapFactory.decodeFile(playAsset.uri.getPath());
                final RefCountedBitmap pause = pauseAsset == null ? null : _bitmapFactory.decodeFile(pauseAsset.uri.getPath());
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An unload that ran during decoding cleared the flag, so the fresh
                        // bitmaps are released instead of kept.
                        if (!_loaded) {
                            releaseBitmap(play);
                            releaseBitmap(pause);
                            return;
                        }
                        // Any bitmaps still held, such as those from an earlier decode after an
                        // unload and a reload, are released before they are replaced.
                        releaseBitmap(_playBitmap);
                        releaseBitmap(_pauseBitmap);
                        _playBitmap = play;
                        _pauseBitmap = pause;
                        invalidate();
                        // The view counts as fully ready only after the decoded images are in
                        // place.
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }
                });
            }
        });
    }

    private void unload() {
        if (_loaded) {
            _loaded = false;
            releaseBitmap(_playBitmap);
            releaseBitmap(_pauseBitmap);
            _playBitmap = null;
            _pauseBitmap = null;
            invalidate();
            // Readiness drops along with the images; the sound itself is left alone, so background
            // audio keeps playing.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
    }

    private static void releaseBitmap(RefCountedBitmap bitmap) {
        if (bitmap != null) {
            bitmap.release();
        }
    }

    // endregion

    // region IOverlayActionTarget...........................................................................................

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type currentEvent) {
        // Actions run on the main thread, where play state and the manager are touched. STOP
        // pauses and then resets the play delegate, and any other action type is ignored; the
        // delegate is told done at once in every case.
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
                        pause();
                        _playable.getPlayDelegate().reset();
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
        // Nothing is charged for states before FAR, since images load only from FAR inward.
        // Otherwise the estimate sums the sizes of the first play asset and the first pause asset
        // whose size is known; for example, two 100x100 images cost twice the estimate for one.
        if (lifecycleState.ordinal() < IContentLifecycle.LifecycleState.FAR.ordinal()) {
            return 0;
        }
        int estimate = 0;
        for (Asset asset : new Asset[] {_model.playAssets.isEmpty() ? null : _model.playAssets.get(0),
                _model.pauseAssets.isEmpty() ? null : _model.pauseAssets.get(0)}) {
            if (asset != null && asset.size != null) {
                estimate += _bitmapUtils.getEstimatedBitmapSizeInBytes(asset.size.width, asset.size.height);
            }
        }
        return estimate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Always applies the layer type with no paint and reports success.
        setLayerType(layerType, null);
        return true;
    }

    // endregion

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * A tap plays or pauses.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Toggles from the playable's current state, so a sound still playing from an earlier
            // view is paused by the first tap.
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
            return true;
        }
    };

    /**
     * Loads the images from FAR inward, releases them once outside, and plays on auto start.
     */
    private class AudioLifecycleDelegate extends OverlayLifecycleDelegate {

        AudioLifecycleDelegate(SignalFactory signalFactory) {
            // The model's autoStart flag and delay go to the base delegate together with the
            // context's binding action service.
            super(AudioOverlayView.this, _context.getOverlayBindingActionService(), _model.autoStart, _model.autoStartDelay, _context,
                    _executor, signalFactory);
        }

        @Override
        public void onAutoStart() {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Auto start plays only when the sound is not already playing, for example
                    // when the view adopted a background sound that was still running.
                    if (!isPlaying()) {
                        play();
                    }
                }
            });
        }

        @Override
        public void onFar(int subPriority, WindowLocation location) {
            super.onFar(subPriority, location);
            load();
        }

        @Override
        public void onNear(int subPriority, WindowLocation location) {
            super.onNear(subPriority, location);
            load();
        }

        @Override
        public void onInView() {
            super.onInView();
            load();
        }

        @Override
        public void onOutside() {
            super.onOutside();
            // Leaving the window area only frees the images; playback goes on.
            unload();
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            unload();
            // The listener is cleared only if it is still this view's, so a newer view for the
            // same overlay keeps its own registration.
            if (_playable.getViewListener() == _playStateListener) {
                _playable.setViewListener(null);
            }
        }
    }
}
