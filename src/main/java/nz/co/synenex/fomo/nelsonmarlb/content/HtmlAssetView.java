/*
 * A web view that shows one HTML article asset and remembers where the reader scrolled. The
 * constructor rejects a null uri, sets display flags and builds the lifecycle delegate from
 * injected helpers. It then either restores the saved scroll position or, when a named anchor is
 * given, leaves positioning to the anchor. onScrollChanged writes the offset, divided by the
 * current scale, into the collection element, and scrollToLastSavedPosition reads it back, turning
 * a percentage position into pixels through JavaScript first. rejectOnTouchEvent claims gestures
 * that start near the left edge so the drawer can open.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionDrawerLayout;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ArticleScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.ScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.CalledFromWrongThreadException;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView;
import nz.co.synenex.fomo.nelsonmarlb.webview.IDpsWebViewSetting;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView
{
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ChromeCustomization _chromeCustomization;
	
    /**
     * Kept so it can be passed to the lifecycle delegate factory at construction.
     */
    private final LoadPriority.ContentType _contentType;
    /**
     * Decided on each ACTION_DOWN and reused for every later event of the same gesture.
     */
    private boolean _forceRejectGesture = false; 

    public HtmlAssetView(CollectionContext collectionContext, DynamicContentContext contentContext, Uri uri, LoadPriority.ContentType contentType, 
                            String namedAnchor, SignalFactory signalFactory, boolean isMigrated)
    {
        super(IDpsWebViewSetting.WebViewType.ARTICLE, collectionContext, contentContext, "HTMLArticle", isMigrated);

        if (uri == null)
        {
            // Rejected before any state is set, so no half-built view escapes.
            throw new IllegalArgumentException("Uri is null");
        }
        _contentType = contentType;
        _namedAnchor.set(namedAnchor);
        
        _uri = uri;

        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;


        // Dereferences the injected factory and ThreadUtils; this class never assigns them, so
        // they must already be populated during the super constructor call or this line throws
        // NullPointerException.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this,_contentType, signalFactory, _threadUtils);
        
        postConstructInitialize(); // this is the last thing we need to do if injectable fields are accessed in constructor

        // The article title becomes the accessibility description of the underlying view.
        getView().setContentDescription(_contentContext.getDynamicContent().getTitle());

        // A named anchor decides the start position, so the saved scroll offset is applied only
        // when none was given.
        if (_namedAnchor.get() == null)
        {
            scrollToLastSavedPosition();
        }
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String anchor)
    {
        if (!_threadUtils.isMainThread())
        {
            // WebView loading and reloading must happen on the UI thread, so other threads fail
            // fast here.
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // SDK < 19 sets the hash via javascript, SDK >= 19 reloads the content with the new anchor
        String js = "window.location.hash=\"" + anchor + "\";";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            loadUrl("javascript:" + js);
        }
        else
        {        
            // The anchor is stored before the reload so the reloaded content uses it.
            _namedAnchor.set(anchor);
            reloadContent();
        }
    }

    @Override public void onScrollChanged( final int l, final int t, final int oldl, final int oldt)
    {
        // Calls that report no movement on either axis are ignored, so nothing is saved.
        if (l != oldl || t != oldt)
        {
            // don't save scroll position until we've fully loaded the html asset
            if (_hasLoadRequested && _contentContext != null && _dpsCordovaWebView != null)
            {                
                // Stores an unscaled offset: a top of 600 with a scale factor of 2.0 is saved as
                // 300, together with the initial scale factor.
                float pixelOffset = t / getWebViewClient().getScaleFactor();
                ScrollPosition scrollPosition = new ArticleScrollPosition((int) pixelOffset, getWebViewClient().getInitialScaleFactor());
                _contentContext.getCollectionElement().setScrollPosition
                    (scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
                DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", t, scrollPosition);
            }
        }
    }

    @Override
    public boolean rejectOnTouchEvent(MotionEvent event)
    {
        // When the drawer is hidden, no touch is ever claimed for it.
        boolean _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A press whose raw x lies left of the drawer's swipe threshold is claimed, and so is
            // every following move and up event, until the next press re-evaluates.
            if (!_isDrawerDisabled && event.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD)
                _forceRejectGesture = true;
            else
                _forceRejectGesture = false;
        }
        return _forceRejectGesture;
    }

    public void scrollToLastSavedPosition()
    {
        // The collection element owns the saved position; nothing is restored when it holds none.
        final ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
        if (scrollPosition != null)
        {
            if (scrollPosition.isPercentage())
            {
                WebView webView = (WebView) getView();
                // The page height arrives asynchronously, so the percentage is converted only once
                // the script result comes back.
                webView.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String s)
                    {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s", s, _contentContext.getDynamicContent().getName());
                        Integer scrollHeight = Integer.parseInt(s);
                        // A height of 0 or less leaves the saved position untouched and no scroll
                        // happens.
                        if (scrollHeight > 0)
                        {
                            // With a fraction of 25 and a scrollHeight of 2000: 25 / 100.0 = 0.25,
                            // and round(2000 × 0.25) = 500 pixels.
                            double fractionOffset = scrollPosition.getFractionOffset() / 100.0;
                            int unscaledOffset = (int) Math.round(scrollHeight * fractionOffset);
                            ArticleScrollPosition newScrollPosition = new ArticleScrollPosition(unscaledOffset, getWebViewClient().getScaleFactor());
                            _contentContext.getCollectionElement().setScrollPosition(newScrollPosition, new NavigationController.ScrollDescriptor(HtmlAssetView.this, false), false);
                            // Re-reads the stored position, now built from a pixel offset, and
                            // scrolls to it.
                            scrollToLastSavedPosition();
                        }
                    }
                });
            }
            else
            {
                int pixelOffset = scrollPosition.getPixelOffset();
                float scaleFactor = scrollPosition.getScaleFactor();
                // A missing scale factor counts as 1, so the raw offset is used.
                if (Float.isNaN(scaleFactor))
                    scaleFactor = 1;

                // Undoes the division done when saving: 300 saved with a factor of 1.5 scrolls to
                // 450.
                int scaledPixelOffset = (int) (pixelOffset * scaleFactor);
                DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", scaledPixelOffset, scaleFactor, pixelOffset);
                scrollTo(0, scaledPixelOffset);
            }
        }
    }
}
