package nz.co.synenex.fomo.nelsonmarlb.content.delegates;

import java.util.concurrent.Executor;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.OverlayLifecycleDelegate;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.web.WebOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Drives a web overlay's loading from the overlay lifecycle. An auto-started overlay loads its page
 * on auto start, after its delay; any other loads it once near, as an HTML article does. The page
 * gets its appear and disappear events as the overlay enters and leaves the view, is unloaded once
 * outside and released on exiting far.
 */
public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle {
    /**
     * The view is also the visibility blocker that canAutoStart looks for, besides being the page
     * that loads.
     */
    private final WebOverlayView _webOverlayView;
    private final ThreadUtils _threadUtils;
    private final boolean _shouldAutoStart;

    private final Object _loadContentLock = new Object();
    private final Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            // A page not yet loaded is loaded, and its appear event comes later from
            // onPageFinished. A page already loaded only gets appear again, and only while in
            // view.
            if (!_webOverlayView.hasLoadCompleted()) {
                _webOverlayView.loadContent();
            } else if (_state == LifecycleState.IN_VIEW) {
                _webOverlayView.dispatchOnAppear();
            }
        }
    };
    private final Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };
    private final Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
            _webOverlayView.releaseWebView();
        }
    };

    WebOverlayLifecycleDelegate(final WebOverlayView webOverlayView, final boolean shouldAutoStart, final int autoStartDelay,
                                final CollectionContext context, final Executor coreExecutor, final SignalFactory signalFactory,
                                final ThreadUtils threadUtils) {
        super(webOverlayView, context.getOverlayBindingActionService(), shouldAutoStart, autoStartDelay, context, coreExecutor,
                signalFactory);
        _webOverlayView = webOverlayView;
        _threadUtils = threadUtils;
        _shouldAutoStart = shouldAutoStart;
    }

    @Override
    public void onAutoStart() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart() %s@%s", getClass().getSimpleName(), hashCode());
        postExclusively(_loadRunnable);
    }

    /**
     * The web view stays behind its own visibility blocker until it loads, which for an auto-started
     * overlay is auto start's work, so that blocker alone does not hold auto start back.
     */
    @Override
    protected boolean canAutoStart() {
        return super.canAutoStart() || (_state == LifecycleState.IN_VIEW && _isFocused
                && _visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView));
    }

    @Override
    public void onInView() {
        super.onInView();
        // For an auto-started overlay the first load belongs to onAutoStart. Once that page has
        // loaded, coming back in view re-dispatches appear through the same runnable.
        if (!_shouldAutoStart || _webOverlayView.hasLoadCompleted()) {
            postExclusively(_loadRunnable);
        }
    }

    @Override
    public void onNear(final int subPriority, final WindowLocation location) {
        super.onNear(subPriority, location);
        // Loading starts before the overlay enters the view, so the page can be ready when it
        // arrives.
        if (!_shouldAutoStart && !_webOverlayView.hasLoadCompleted()) {
            postExclusively(_loadRunnable);
        }
    }

    @Override
    public void onExitInView() {
        super.onExitInView();
        // Disappear goes only to a loaded page, since only a loaded page was sent appear.
        if (_webOverlayView.hasLoadCompleted()) {
            _webOverlayView.dispatchOnDisappear();
        }
    }

    @Override
    public void onOutside() {
        super.onOutside();
        postExclusively(_unloadRunnable);
        // The unloaded page starts again when back in view.
        resetAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        // Posted through postExclusively, which never removes a release, so a later load or unload
        // cannot cancel it.
        postExclusively(_releaseRunnable);
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // As for an HTML article: a page still near the window reloads next time, one outside is
        // unloaded.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            _webOverlayView.forceNextReload();
        } else {
            postExclusively(_unloadRunnable);
        }
    }

    @Override
    public void onPageFinished() {
        // A page that finished loading outside the view gets appear from the load runnable when it
        // next comes in view.
        if (_state == LifecycleState.IN_VIEW) {
            _webOverlayView.dispatchOnAppear();
        }
    }

    /**
     * Only the latest load or unload request runs; a queued release always runs.
     */
    private void postExclusively(final Runnable exclusiveRunnable) {
        // The lock makes removing and posting one step, so two callers cannot each leave a request
        // queued.
        synchronized (_loadContentLock) {
            _threadUtils.removeUiThreadRunnable(_unloadRunnable);
            _threadUtils.removeUiThreadRunnable(_loadRunnable);
            _threadUtils.postOnUiThread(exclusiveRunnable, 0L, true);
        }
    }
}
