package nz.co.synenex.fomo.nelsonmarlb.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegate;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.image.RefCountedBitmap;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Shows an asset's bitmap, drawn by its renderer, over the whole view (or where the bitmap says).
 * The bitmap is rendered while the content is in view, near or far, and released once it is
 * outside. The anchor scale gives view pixels per article unit, the adjuster article units per
 * content unit; zooming multiplies both by the zoom. A viewport (scalable) renderer draws only the
 * visible part, and only while zoomed in.
 */
public class AssetView extends View implements IContent, IScalableContent {

    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    BitmapUtils _bitmapUtils;

    protected final CollectionContext _context;
    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final LoadPriority.ContentType _contentType;
    protected final float _anchorScale;
    protected final float _scalingFactorAdjuster;

    /**
     * View pixels per content unit at the current zoom.
     */
    protected float _scalingFactor;

    private final AssetLifecycleDelegate _lifecycleDelegate;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Touched on the main thread only.
     */
    private RefCountedBitmap _bitmap = null;
    private boolean _loaded = false;
    private float _zoom = 1f;
    private Rect _viewport = null;

    /**
     * Counts loads, so the result of a render started before an unload or reload is dropped.
     */
    private volatile int _loadGeneration = 0;

    public AssetView(final CollectionContext context, final Asset asset, final AbstractRenderer renderer,
            final LoadPriority.ContentType contentType, final float anchorScale, final float scalingFactorAdjuster,
            final SignalFactory signalFactory) {
        super(context.getActivity());
        // Subclasses read their injected fields in their constructors, so injection comes first.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
        _anchorScale = anchorScale;
        _scalingFactorAdjuster = scalingFactorAdjuster;
        _scalingFactor = anchorScale * scalingFactorAdjuster;
        _renderer.setScalingFactor(_scalingFactor, _scalingFactor);
        _lifecycleDelegate = new AssetLifecycleDelegate(signalFactory);
    }

    // region IContent.......................................................................................................

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * The bytes the bitmap takes in the given state: none once outside, and for a viewport
     * renderer none unless zoomed in.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // This relies on the declaration order of LifecycleState: states before FAR count as
        // holding no bitmap.
        if (lifecycleState.ordinal() < IContentLifecycle.LifecycleState.FAR.ordinal()) {
            return 0;
        }
        if (_renderer.isViewportScalable()) {
            // A viewport bitmap covers the view at the zoom, so a 400 x 300 view at zoom 2 is
            // estimated as 800 x 600.
            return lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW && _zoom > 1f
                    ? _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(getWidth() * _zoom), Math.round(getHeight() * _zoom)) : 0;
        }
        // A raster decodes at its own size; a PDF renders at the anchor scale.
        float scale = _asset instanceof PdfAsset ? _anchorScale * _scalingFactorAdjuster : 1f;
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * scale), Math.round(_asset.size.height * scale));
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

    // region IScalableContent...............................................................................................

    /**
     * Only the ratio of the two factors counts: it is the zoom over this view's anchor scale.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
        // For example, anchor 2 and current 3 give a zoom of 1.5. The absolute values drop out.
        _zoom = currentScalingFactor / anchorScalingFactor;
        _scalingFactor = _anchorScale * _zoom * _scalingFactorAdjuster;
        // The renderer gets both the unzoomed factor and the zoomed one.
        _renderer.setScalingFactor(_anchorScale * _scalingFactorAdjuster, _scalingFactor);
        if (onScaleEnd) {
            setViewportWhenScaled(viewport, false);
        }
    }

    /**
     * For a viewport renderer, renders what the viewport (in this view's coordinates) shows at the
     * current zoom; at no zoom the viewport bitmap is dropped.
     */
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animate) {
        // The rect is copied so later changes by the caller do not alter what is rendered.
        _viewport = viewport == null ? null : new Rect(viewport);
        // The viewport is stored either way. It is rendered now only for a loaded viewport
        // renderer; otherwise it is used by the next render.
        if (_renderer.isViewportScalable() && _loaded) {
            reload();
        }
    }

    // endregion

    // region bitmap.........................................................................................................

    /**
     * Shows the rendered bitmap in place of the last one; may be called from any thread.
     */
    protected synchronized void postBitmap(final RefCountedBitmap bitmap) {
        // _bitmap is touched on the main thread only, so renderer threads hand results over
        // through this post.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A result that arrives after unload is released rather than kept, so its
                // reference is not held.
                if (!_loaded) {
                    if (bitmap != null) {
                        bitmap.release();
                    }
                    return;
                }
                RefCountedBitmap old = _bitmap;
                _bitmap = bitmap;
                // Posting the bitmap already shown must not release it, or the shown bitmap would
                // lose its reference.
                if (old != null && old != bitmap) {
                    old.release();
                }
                invalidate();
                // A null bitmap also marks the content fully ready.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_bitmap != null) {
            Bitmap bitmap = _bitmap.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                Rect drawRect = _bitmap.getDrawRect();
                // Without a draw rect, the bitmap is stretched over the whole view.
                canvas.drawBitmap(bitmap, null, drawRect != null ? drawRect : new Rect(0, 0, getWidth(), getHeight()), _paint);
            }
        }
    }

    private void load() {
        // The priority is refreshed on every lifecycle step, even when a render is already running
        // or done.
        _renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
        if (!_loaded) {
            _loaded = true;
            render();
        }
    }

    private void reload() {
        _renderer.cancel();
        render();
    }

    private void render() {
        // Each render takes a new generation, so a callback from an older render sees a mismatch
        // and drops its bitmap.
        final int generation = ++_loadGeneration;
        if (_renderer.isViewportScalable()) {
            // Nothing to add while not zoomed in or not in view; the other layers show it all.
            if (_zoom <= 1f || _viewport == null || _viewport.isEmpty()
                    || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                // Posting null clears any earlier viewport bitmap. No render starts.
                postBitmap(null);
                return;
            }
            _renderer.setViewport(_viewport);
        }
        _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap bitmap) {
                if (generation != _loadGeneration) {
                    if (bitmap != null) {
                        bitmap.release();
                    }
                    return;
                }
                if (bitmap == null && !_renderer.isViewportScalable()) {
                    DpsLog.e(DpsLogCategory.RENDERER, "AssetView: nothing rendered for %s", _renderer);
                }
                postBitmap(bitmap);
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellation comes from reload and unload and is expected, so it is not logged.
                if (t instanceof CancellationException) {
                    return;
                }
                if (t instanceof OutOfMemoryError) {
                    // An out-of-memory failure goes to the memory manager with the current state
                    // instead of the log.
                    _memoryManager.onOutOfMemory(AssetView.this, _lifecycleDelegate.getLifecycleState());
                } else {
                    DpsLog.e(DpsLogCategory.RENDERER, t, "AssetView: rendering failed for %s", _renderer);
                }
            }
        });
    }

    private void unload() {
        if (_loaded) {
            _loaded = false;
            // Bumping the generation makes renders still in flight drop their result when they
            // finish.
            _loadGeneration++;
            _renderer.cancel();
            if (_bitmap != null) {
                _bitmap.release();
                _bitmap = null;
                invalidate();
            }
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
    }

    // endregion

    /**
     * Renders from FAR inward and releases the bitmap once the content is outside.
     */
    private class AssetLifecycleDelegate extends ContentLifecycleDelegate {

        AssetLifecycleDelegate(SignalFactory signalFactory) {
            super(AssetView.this, AssetView.this._contentType, signalFactory);
        }

        @Override
        public void onInView() {
            super.onInView();
            // load() renders only on the first call. A viewport layer loaded while near or far
            // rendered nothing, so it needs a reload here.
            boolean wasLoaded = _loaded;
            load();
            // A viewport layer renders only in view, so coming into view renders it anew.
            if (wasLoaded && _renderer.isViewportScalable()) {
                reload();
            }
        }

        @Override
        public void onNear(int subPriority, WindowLocation location) {
            super.onNear(subPriority, location);
            load();
        }

        @Override
        public void onFar(int subPriority, WindowLocation location) {
            super.onFar(subPriority, location);
            load();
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
            // The bitmap is released first, then the renderer drops its own resources.
            _renderer.unload();
        }
    }
}
