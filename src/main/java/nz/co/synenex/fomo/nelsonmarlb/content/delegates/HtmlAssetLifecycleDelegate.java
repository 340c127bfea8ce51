/*
 * Ties the generic content lifecycle to a web view. The base class updates state and load priority
 * first; this class then loads the page when it comes near or into view, unloads it outside, and
 * releases the web view on onExitFar. Every load, unload and release is posted to the UI thread
 * through postExclusively, which first removes any queued load or unload. A quick
 * near-then-outside sequence therefore runs only the latest request. Appear and disappear events
 * reach the page only after it has finished loading, and onPageFinished covers a page that
 * completes while already in view.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.delegates;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle {
    private final DpsAbstractWebView _dpsAbstractWebView;
    private final ThreadUtils _threadUtils;

    private final Object _loadContentLock = new Object();
    /**
     * Kept as fields so that the same instances can later be removed from the UI queue.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.loadContent();
        }
    };
    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.unloadContent();
        }
    };
    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.unloadContent();
            _dpsAbstractWebView.releaseWebView();
        }
    };

    HtmlAssetLifecycleDelegate(final DpsAbstractWebView dpsAbstractWebView,
                               final LoadPriority.ContentType contentType,
                               final SignalFactory signalFactory,
                               final ThreadUtils threadUtils) {
        super(dpsAbstractWebView, contentType, signalFactory);
        _dpsAbstractWebView = dpsAbstractWebView;
        _threadUtils = threadUtils;
    }

    @Override
    public void onInView() {
        // super runs first, so state and load priority are set before any load request is posted.
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());

        // A page not yet loaded gets its appear event later from onPageFinished; an already-loaded
        // page gets it now.
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        } else {
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    @Override
    public void onExitInView() {
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());

        // Disappear is sent only to a page that has finished loading.
        if (_dpsAbstractWebView.hasLoadCompleted()) {
            _dpsAbstractWebView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(final int subPriority,
                       final WindowLocation location) {
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());

        // Near content is preloaded but receives no appear event until onInView.
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());

        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());

        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());

        // While FAR, NEAR or IN_VIEW the page stays loaded and is only marked to reload next time;
        // at OUTSIDE or EXIT_FAR it is unloaded now.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            _dpsAbstractWebView.forceNextReload();
        } else {
            unloadContent();
        }
    }

    @Override
    public void onPageFinished() {
        // A page that finishes loading while near or far stays silent; onInView sends appear once
        // it becomes visible.
        if (_state == LifecycleState.IN_VIEW) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished() %s@%s", getClass().getSimpleName(), hashCode());
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent() {
        postExclusively(_releaseRunnable);
    }

    /**
     * The lock keeps removal and posting together, so two threads cannot interleave and leave both
     * a load and an unload queued.
     */
    private void postExclusively(final Runnable exclusiveRunnable) {
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0L, true);
        }
    }

    private void removeSupercededCallbacks() {
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }
}
