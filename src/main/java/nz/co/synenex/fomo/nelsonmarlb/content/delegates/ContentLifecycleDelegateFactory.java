/*
 * Builds lifecycle delegates for HTML assets and web overlays, and is the single injectable point
 * for doing so. Each method passes the caller's arguments unchanged to the delegate constructor.
 * The factory holds no state, so one shared instance serves every caller. It also lets code
 * outside this package obtain an HtmlAssetLifecycleDelegate, whose constructor is package-private.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.delegates;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.web.WebOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView;

@Singleton
public class ContentLifecycleDelegateFactory {

    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    /**
     * The web view is both the content reported to ready-to-display handlers and the target of the
     * load, unload and release calls.
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(final DpsAbstractWebView dpsAbstractWebView,
                                                                       final LoadPriority.ContentType contentType,
                                                                       final SignalFactory signalFactory,
                                                                       final ThreadUtils threadUtils) {
        return new HtmlAssetLifecycleDelegate(dpsAbstractWebView, contentType, signalFactory, threadUtils);
    }

    /**
     * Arguments are forwarded in the same order to the WebOverlayLifecycleDelegate constructor.
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(final WebOverlayView webOverlayView,
                                                                         final boolean shouldAutoStart,
                                                                         final int autoStartDelay,
                                                                         final CollectionContext context,
                                                                         final Executor coreExecutor,
                                                                         final SignalFactory signalFactory,
                                                                         final ThreadUtils threadUtils) {
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay, context, coreExecutor,
                signalFactory, threadUtils);
    }
}
