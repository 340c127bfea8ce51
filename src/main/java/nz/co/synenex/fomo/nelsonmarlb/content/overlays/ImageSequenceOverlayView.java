/*
 * Draws one frame of an image sequence, decoding frames on the main thread into the inBitmap of a
 * single reused Options object that load creates and unload recycles. Playback is a runnable
 * reposted on the main thread at the frame delay; it counts down _remainingFrames and finishes on
 * the last frame. A PLAY action's delegate is held until the run ends and is then told done, or is
 * cancelled if playback stops early. Taps, swipes, bound actions, auto start and lifecycle changes
 * all meet in play, stop and showFrame, and stop runs before anything else takes over the frame.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImageSequenceOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.IOverlayActionTarget;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * An image sequence (a 360-degree view): one frame at a time over the overlay's bounds, decoded
 * into one reused bitmap. It plays at its frame rate for its loop count, and a horizontal swipe
 * turns the frames (a swipe across the whole width turns through all of them).
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, IOverlayActionTarget, HasOnGestureListener {

    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;

    private final CollectionContext _context;
    private final DynamicContentContext _contentContext;
    private final ImageSequenceOverlay _model;
    private final BitmapUtils _bitmapUtils;
    private final SequenceLifecycleDelegate _lifecycleDelegate;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * The decoding options, whose inBitmap holds the frame shown; null while unloaded.
     */
    private Options _options = null;
    private int _frame = 0;
    private boolean _playing = false;
    private int _remainingFrames = 0;
    /**
     * The PLAY action waiting for its run to finish; null when there is none, or when play came
     * from a tap or auto start.
     */
    private ExecutionDelegate _playDelegate = null;
    /**
     * Horizontal scroll not yet turned into whole frames; reset at each touch down.
     */
    private int _swipeDistance = 0;

    private final Runnable _nextFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // Steps forward with wrap-around; for example, frame 9 of 10 goes to 0.
            showFrame((_frame + 1) % _model.assets.size());
            // A count of -1 is never decremented, so a negative loop count plays until stopped.
            if (_remainingFrames > 0) {
                _remainingFrames--;
            }
            if (_remainingFrames == 0) {
                // The run ended on its own, so the waiting action is told done.
                stop(true);
            } else {
                _threadUtils.postOnUiThread(this, getFrameDelay(), true);
            }
        }
    };

    public ImageSequenceOverlayView(CollectionContext context, DynamicContentContext contentContext, ImageSequenceOverlay model,
            BitmapUtils bitmapUtils) {
        super(context.getActivity());
        // Injection must come before the lifecycle delegate is built, because its constructor
        // reads _executor and _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
        _contentContext = contentContext;
        _model = model;
        _bitmapUtils = bitmapUtils;
        _lifecycleDelegate = new SequenceLifecycleDelegate();
        // No frames means nothing to decode, so the overlay is ready at once.
        if (model.assets.isEmpty()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
        if (model.contentDescriptionForAutomation != null) {
            setContentDescription(model.contentDescriptionForAutomation);
        }
    }

    // region frames.........................................................................................................

    private long getFrameDelay() {
        // Whole milliseconds per frame; for example, 30 fps gives 33 ms, and a rate of 0 or below
        // is treated as 1, giving 1000 ms.
        return 1000L / Math.max(1, _model.framesPerSecond);
    }

    /**
     * Decodes the frame into the shown bitmap. Main thread only.
     */
    private void showFrame(int frame) {
        _frame = frame;
        // If nothing is loaded and the lifecycle state comes before FAR, only the index is kept
        // and load decodes it later. Otherwise the frame is decoded with the current Options, and
        // the Options the factory returns replace them.
        if (_options != null || _lifecycleDelegate.getLifecycleState().ordinal() >= IContentLifecycle.LifecycleState.FAR.ordinal()) {
            Asset asset = _model.assets.get(frame);
            _options = _bitmapFactory.decodeAssetWithoutBitmapPool(_model, _lifecycleDelegate.getLifecycleState(), asset, _options);
            invalidate();
            _lifecycleDelegate.setReadyState(_options.inBitmap != null ? IContentLifecycle.ReadyState.FULL : IContentLifecycle.ReadyState.NONE);
        }
    }

    private void load() {
        // Does nothing once loaded, so FAR, NEAR and IN VIEW can all call it; the frame decoded is
        // the last one recorded, not always 0.
        if (_options == null && !_model.assets.isEmpty()) {
            showFrame(_frame);
        }
    }

    private void unload() {
        // Playback stops, and any waiting action is cancelled, before the bitmap goes.
        stop(false);
        if (_options != null) {
            if (_options.inBitmap != null) {
                // Recycled at once; onDraw skips recycled bitmaps, and because the Options object
                // is dropped, the next load decodes afresh.
                _options.inBitmap.recycle();
            }
            _options = null;
            invalidate();
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = _options != null ? _options.inBitmap : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), _paint);
        }
    }

    /**
     * Plays on from the shown frame for the loop count's passes (until stopped when negative),
     * ending on the last frame.
     */
    private void play(ExecutionDelegate delegate) {
        stop(false);
        int count = _model.assets.size();
        // This counts the frames left to step. For example, 10 frames with loop count 2 and frame
        // 3 shown gives 2*10-1-3 = 16 steps, ending on (3+16)%10 = 9, the last frame. A negative
        // loop count gives -1, which runs until stopped, and a product already passed clamps to 0.
        _remainingFrames = _model.loopCount < 0 ? -1 : Math.max(0, _model.loopCount * count - 1 - _frame);
        _playDelegate = delegate;
        // With one frame, none, or no steps left there is nothing to animate, so the run ends at
        // once and the action is done.
        if (count < 2 || _remainingFrames == 0) {
            stop(true);
            return;
        }
        _playing = true;
        _threadUtils.postOnUiThread(_nextFrameRunnable, getFrameDelay(), true);
    }

    /**
     * Stops playing; a waiting action is done when the play ran its course, cancelled otherwise.
     */
    private void stop(boolean finished) {
        _playing = false;
        _threadUtils.removeUiThreadRunnable(_nextFrameRunnable);
        if (_playDelegate != null) {
            // The delegate is cleared before it is called, so a callback that plays or stops again
            // sees no old delegate.
            ExecutionDelegate delegate = _playDelegate;
            _playDelegate = null;
            if (finished) {
                delegate.done();
            } else {
                delegate.cancel();
            }
        }
    }

    // endregion

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type currentEvent) {
        // Runs on the main thread. PLAY hands its delegate to play and returns without calling
        // done, which stop does when the run ends. PAUSE and STOP stop and finish at once, and
        // STOP also goes back to frame 0. A PLAY still waiting when another action arrives is
        // cancelled by that stop.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (action.type) {
                    case PLAY:
                        play(delegate);
                        return;
                    case PAUSE:
                        stop(false);
                        break;
                    case STOP:
                        stop(false);
                        if (!_model.assets.isEmpty()) {
                            showFrame(0);
                        }
                        break;
                    default:
                        break;
                }
                delegate.done();
            }
        });
    }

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
        // One bitmap is reused for every frame, so the first asset's size stands for all of them;
        // nothing is charged before FAR.
        if (_model.assets.isEmpty() || lifecycleState.ordinal() < IContentLifecycle.LifecycleState.FAR.ordinal()) {
            return 0;
        }
        Asset asset = _model.assets.get(0);
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(asset.size.width, asset.size.height);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        setLayerType(layerType, null);
        return true;
    }

    // endregion

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * A tap plays or pauses when so enabled; a horizontal swipe turns the frames.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            _swipeDistance = 0;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!_model.tapToPlayPause || _model.assets.isEmpty()) {
                // With tapping disabled or no frames, the tap is reported as not handled.
                return false;
            }
            if (_playing) {
                stop(false);
            } else {
                // A tap starts a run with no delegate, so nothing waits for it to end.
                play(null);
            }
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            // Claims the scroll only for swipe-enabled sequences of two or more frames and only
            // for mostly horizontal motion; it then takes the whole x delta and none of the y.
            if (!_model.swipeEnabled || _model.assets.size() < 2 || Math.abs(scrollDelta.x) <= Math.abs(scrollDelta.y)) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.x = scrollDelta.x;
            descriptor.consumed.x = scrollDelta.x;
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            // Any run in progress stops, cancelling its action, as soon as the user swipes.
            stop(false);
            int count = _model.assets.size();
            // One frame per width/count pixels, at least 1. For example, width 1000 with 10 frames
            // gives 100, so 250 px accumulated turns 2 frames and keeps 50. Division truncates
            // toward zero, so -250 turns -2 frames and keeps -50.
            int step = Math.max(1, getWidth() / count);
            _swipeDistance += delta.x;
            int frames = _swipeDistance / step;
            if (frames != 0) {
                _swipeDistance -= frames * step;
                // The double modulo wraps negative turns; for example, frame 1 turned by -2 out of
                // 10 gives (-1 % 10 + 10) % 10 = 9.
                showFrame(((_frame + frames) % count + count) % count);
            }
            return delta;
        }
    };

    /**
     * Decodes the shown frame from FAR inward, frees it once outside, and plays on auto start.
     */
    private class SequenceLifecycleDelegate extends OverlayLifecycleDelegate {

        SequenceLifecycleDelegate() {
            super(ImageSequenceOverlayView.this, _context.getOverlayBindingActionService(), _model.autoStart, _model.autoStartDelay,
                    _context, _executor, _signalFactory);
        }

        @Override
        public void onAutoStart() {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!_playing) {
                        play(null);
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
        public void onExitInView() {
            super.onExitInView();
            // Leaving the view stops playback but keeps the frame and its bitmap until the view is
            // outside.
            stop(false);
        }

        @Override
        public void onOutside() {
            super.onOutside();
            unload();
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            unload();
        }
    }
}
