/*
 * Bundles what a content web view needs from its host: the activity, fixed settings read through
 * IDpsWebViewSetting, and optional collaborators supplied later through config. The setting-backed
 * getters forward each call to the setting object, so they return whatever it reports at call
 * time. The collaborator-backed methods return false or null, or do nothing, until config supplies
 * a non-null collaborator.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnDoubleTapListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.VisibilityOverrider;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.IOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;

public class DpsWebViewContext
{
    private final DpsActivity _dpsActivity;
    private final IDpsWebViewSetting _dpsWebViewSetting;
    /**
     * All five collaborators start as null and are set only through config.
     */
    private VisibilityOverrider _visibilityOverrider = null;
    private HasOnGestureListener _hasOnGestureListener = null;
    private HasOnDoubleTapListener _hasOnDoubleTapListener = null;
    private IContent _content = null;
    private IDpsWebViewCallback _dpsWebViewCallback = null;

    public DpsWebViewContext(DpsActivity dpsActivity, IDpsWebViewSetting dpsWebViewSetting)
    {
        _dpsActivity = dpsActivity;
        _dpsWebViewSetting = dpsWebViewSetting;
    }

    /**
     * Overwrites all five collaborators at once; a null argument clears that collaborator, and
     * later calls fall back to their defaults.
     */
    public void config(VisibilityOverrider visibilityOverrider, HasOnGestureListener hasOnGestureListener,
                       HasOnDoubleTapListener hasOnDoubleTapListener, IContent content, IDpsWebViewCallback dpsWebViewCallback)
    {
        _visibilityOverrider = visibilityOverrider;
        _hasOnGestureListener = hasOnGestureListener;
        _hasOnDoubleTapListener = hasOnDoubleTapListener;
        _content = content;
        _dpsWebViewCallback = dpsWebViewCallback;
    }

    public DpsActivity getDpsActivity()
    {
        return _dpsActivity;
    }

    public CollectionContext getCollectionContext()
    {
        return _dpsWebViewSetting.getCollectionContext();
    }

    public ContentElement getContentElement()
    {
        return _dpsWebViewSetting.getContentElement();
    }

    public String getWebViewId()
    {
        return _dpsWebViewSetting.getWebViewId();
    }

    public IDpsWebViewSetting.WebViewType getWebViewType()
    {
        return _dpsWebViewSetting.getWebViewType();
    }

    public boolean isMigrated()
    {
        return _dpsWebViewSetting.isMigrated();
    }

    public boolean scaleContentToFit()
    {
        return _dpsWebViewSetting.scaleContentToFit();
    }

    public boolean useTransparentBackground()
    {
        return _dpsWebViewSetting.useTransparentBackground();
    }

    public boolean userInteractionEnabled()
    {
        return _dpsWebViewSetting.userInteractionEnabled();
    }

    public boolean actingVisible()
    {
        // With no overrider, the view is treated as not visible.
        return _visibilityOverrider != null ? _visibilityOverrider.actingVisible() : false;
    }

    public OnGestureListener getOnGestureListener()
    {
        // Returns null until a gesture listener holder is configured.
        return _hasOnGestureListener != null ? _hasOnGestureListener.getOnGestureListener() : null;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _hasOnDoubleTapListener != null ? _hasOnDoubleTapListener.getOnDoubleTapListener() : null;
    }

    public IContentLifecycle getLifecycleDelegate()
    {
        // Returns null when no content is configured.
        return _content != null ? _content.getLifecycleDelegate() : null;
    }

    public Overlay getData()
    {
        // Only overlay content supplies data; other content, or no content, gives null because
        // instanceof is false for null.
        return (_content instanceof IOverlayView) ? ((IOverlayView)_content).getData() : null;
    }

    public DynamicContentContext getContentContext()
    {
        return _dpsWebViewSetting.getContentContext();
    }

    public boolean rejectOnTouchEvent(MotionEvent event)
    {
        // Without a callback, touch events are never rejected.
        return (_dpsWebViewCallback != null) ? _dpsWebViewCallback.rejectOnTouchEvent(event) : false;
    }

    public void onPageFinished()
    {
        // The page-finished event is silently dropped when no callback is configured.
        if (_dpsWebViewCallback != null)
        {
            _dpsWebViewCallback.onPageFinished();
        }
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        if (_dpsWebViewCallback != null)
        {
            // Passes the four scroll values through unchanged and in the same order.
            _dpsWebViewCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
