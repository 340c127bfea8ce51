/*
 * Backs a content page with a Cordova web view tied to a collection fragment. The constructor
 * fills the Inject fields; _lifecycleDelegate must then be set and postConstructInitialize called,
 * which creates the web view, registers the fragment-destroyed handler and hides the content
 * behind a visibility blocker. loadContent requests the page or restores saved state once, adds
 * start and stop handlers that resume and pause the web view, and lifts the blocker.
 * onPageFinished marks the content ready and applies pending state, unloadContent and
 * forceNextReload reset the load flags, and fragment destruction hands the web view back to its
 * factory.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnDoubleTapListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.VisibilityOverrider;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IHtmlLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public abstract class DpsAbstractWebView implements
		HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider,
		IContent, IDpsWebViewCallback, IDpsWebViewSetting {
	
	/**
	 * Assigned directly by the generated members injector during the constructor's inject call, so
	 * they are ready before the constructor assigns its own final fields.
	 */
	@Inject protected SignalFactory _signalFactory;
	@Inject protected BackgroundExecutor _backgroundExecutor;
	@Inject protected NetworkUtils _networkUtils;
	@Inject protected ThreadUtils _threadUtils;
	@Inject protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;
	
	// Store gesture listener internally, do NOT expose instance to external.
	// To separate gesture dispatch determination
	protected DpsWebViewGestureListener  _localGestureListener = null;
	
	/**
	 * Never assigned in this class, yet postConstructInitialize, loadContent, forceNextReload,
	 * unloadContent, makeVisible and onPageFinished use it without a null check, so it must be set
	 * before any of them runs.
	 */
	protected IContentLifecycle _lifecycleDelegate = null;
	
	protected boolean _scaleContentToFit = true;
	protected boolean _useTransparentBackground = false;
	protected boolean _userInteractionEnabled = true;
	
	/**
	 * Not set in this class; loadContent only loads it when UriUtils.isResolvableUri accepts it
	 * together with the network utilities.
	 */
	protected Uri _uri = null;
	/**
	 * Pending fragment for the next URL load; loadContent takes and clears it in one atomic step,
	 * so it applies to a single load.
	 */
	protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
	
	// Used for storing and restoring WebView state
    private Bundle _savedState = null;

	/**
	 * Lets loadContent start a load and add the fragment handlers only once; forceNextReload and
	 * unloadContent clear it so another load can start.
	 */
	protected boolean _hasLoadRequested = false;
	// signals that onPageFinished has been called.
	protected volatile boolean _hasLoadCompleted = false;

	// Flag indicating if onAppear of the web app can be called
	protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);
	
	/**
	 * Null before postConstructInitialize and after releaseWebView; the methods here check for
	 * that, except dispatchOnAppear and dispatchOnDisappear, which require the web view to exist.
	 */
	protected DpsCordovaWebView _dpsCordovaWebView = null;
	
	// Fragment signal dispatch handling
	private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			// This handler and the stopped handler both ignore starts and stops caused by a
			// configuration change, so such a restart neither pauses nor resumes the page; a
			// released web view is also skipped.
			if (!_collectionContext.getActivity().isChangingConfigurations() && 
				_dpsCordovaWebView != null) {
				 _dpsCordovaWebView.onResume();
			}
		}
	};
	
	private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			if (!_collectionContext.getActivity().isChangingConfigurations() && 
				_dpsCordovaWebView != null) {
				_dpsCordovaWebView.onPause();
			}
		}
	};
	
	private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			// Registered in postConstructInitialize, so destroying the fragment releases the web
			// view even when no content was ever loaded.
			releaseWebView();
		}
	};
	
	/*
     * Release the WebView component if it exists. 
     */
	public void releaseWebView() {
    	// The web view handles its own destroy before the factory takes it back, and clearing the
    	// field makes a second release do nothing and getView return null.
    	if (_dpsCordovaWebView != null) {
    		_dpsCordovaWebView.handleDestroy();
        	_dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
        	_dpsCordovaWebView = null;
    	}
    }
	
    // Creates the underlying web view and hooks up listeners
    protected void postConstructInitialize() {
    	DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(_collectionContext.getActivity(), this);
    	dpsWebViewContext.config(this, this, this, this, this);
    	
    	// Created by the factory, which releaseWebView later hands it back to; the layout params
    	// below make it fill its parent.
    	_dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);
        RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _dpsCordovaWebView.setLayoutParams(wvlp);

        _localGestureListener = new DpsWebViewGestureListener(this);
        
        // Only the destroyed handler is added here; the start and stop handlers wait for
        // loadContent.
        _collectionContext.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);
        
        // Content starts hidden behind this view's blocker until loadContent calls makeVisible.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }
	
	public enum Direction {
		NONE,
		LEFT,
		RIGHT,
		UP,
		DOWN
	};
	
	/**
	 * Interface for listening that WebView scroll to edge.
	 */
	public interface ScrollListener {
		public void onScrollEnd(Direction direction);
	}
	
	/**
	 * Fixed at construction and returned unchanged by the getters below.
	 */
	protected final IDpsWebViewSetting.WebViewType _webViewType;

	protected final CollectionContext _collectionContext;
	protected final DynamicContentContext _contentContext;
	protected final String _id;
	
	// for flattened content
	protected final boolean _isMigrated;
	
	public DpsAbstractWebView(IDpsWebViewSetting.WebViewType type, CollectionContext cc, DynamicContentContext contentContext, String id, boolean isMigrated) {
		// Fills the Inject fields before the rest of the constructor runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// contentContext may be null; this log and getContentElement both allow for that.
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", contentContext == null ? null : DpsLog.getName(contentContext.getDynamicContent()));
		
		_webViewType = type;
		_collectionContext = cc;
		_contentContext = contentContext;
		_id = id;
		_isMigrated = isMigrated;
	}
	
	@Override
	public OnGestureListener getOnGestureListener() {
		// Null until postConstructInitialize creates the listener; the double-tap getter returns
		// the same object.
		return _localGestureListener;
	}
	
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _localGestureListener;
	}
	
	@Override
	public View getView() {
		return null != _dpsCordovaWebView ? _dpsCordovaWebView.getView() : null;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		boolean result = false;
		// Only software and hardware layers are applied; LAYER_TYPE_NONE, any other value or a
		// missing web view returns false and changes nothing.
		if (null != _dpsCordovaWebView &&
		   (layerType == View.LAYER_TYPE_SOFTWARE ||
			layerType == View.LAYER_TYPE_HARDWARE)) {
			_dpsCordovaWebView.getView().setLayerType(layerType, null);
			result = true;
		}
		
		return result;
	}
	
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		return 0;
	}	
	
	@Override
	// Always reports visible
	public boolean actingVisible() {
		return true;
	}

	public int getVisibility() {
		int result = View.INVISIBLE;
		if (null != _dpsCordovaWebView) {
			result = _dpsCordovaWebView.getView().getVisibility();
		}
		
		return result;
	}

	public boolean isUserInteractionEnabled() {
		return _userInteractionEnabled;
	}
	
	public DpsSystemWebViewClient getWebViewClient() {
		return _dpsCordovaWebView != null ? _dpsCordovaWebView.getWebViewClient() : null;
	}
	
	public void dispatchOnAppear() {
		// compareAndSet makes appear and disappear alternate: appear only flips true to false and
		// disappear only flips false to true, so the sequence appear, appear, disappear dispatches
		// one onAppear and then one onDisappear. Both calls need a created web view.
		if (_canDispatchOnAppear.compareAndSet(true, false)) {
			getWebViewClient().dispatchOnAppear((DpsSystemWebView)_dpsCordovaWebView.getView());
		}
	}
	
	public void dispatchOnDisappear() {
		if (_canDispatchOnAppear.compareAndSet(false, true)) {
			getWebViewClient().dispatchOnDisappear((DpsSystemWebView)_dpsCordovaWebView.getView());
		}
	}

	public void loadUrl(String url)
	{
		if (_dpsCordovaWebView != null)
		{
			_dpsCordovaWebView.loadUrl(url);
		}
	}
	
	/**
	 * Call this method to launch URI request to this web view
	 */
	public boolean loadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
		
		boolean result = false;
		
		if (null != _dpsCordovaWebView) {
			// On a repeat call this block is skipped, but the blocker is still lifted and the
			// earlier request result is returned.
			if (!_hasLoadRequested) {
				_dpsCordovaWebView.preLoadContent();
				// A saved state wins over the URI: it is restored instead of loading _uri, and the
				// request counts as made.
				if (_savedState != null) {
					_hasLoadRequested = true;
					internalRestoreState();
				}
				else if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
					Uri.Builder builder = _uri.buildUpon();
					// The anchor becomes the encoded fragment and is cleared at once; for example,
					// a page.html URI with the anchor intro loads page.html#intro.
					builder.encodedFragment(_namedAnchor.getAndSet(null));
	
					String uri = builder.build().toString();
	
					DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);
					// Takes the web view's result, so a refused load, or having neither a saved
					// state nor a resolvable URI, leaves the flag false and the next call tries
					// again.
					_hasLoadRequested = _dpsCordovaWebView.loadContent(uri);
				}
				
				// Added on each pass through this branch, including a pass where no load started;
				// unloadContent removes them again.
				_collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
				_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
			}
			
			// Make this view visible and active
			makeVisible();

			result = _hasLoadRequested;
		}
		
		return result;
	}
	
	/**
	 * Resets the load state and loads the content again.
	 */
	public void reloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
		// Clearing the flags first sends loadContent down the full load path instead of the
		// repeat-call path.
		forceNextReload();
		loadContent();
	}
	
	/**
	 * Resets the same state as unloadContent but keeps the current page, the start and stop
	 * handlers and the visibility blocker in place.
	 */
	public void forceNextReload() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
		_hasLoadRequested = false;
		_hasLoadCompleted = false;
		_savedState = null;
		// Re-arming the flag lets the next page dispatch onAppear even if the old one never
		// received onDisappear.
		_canDispatchOnAppear.set(true);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	/**
	 * Call this method to unload this WebView's content
	 */
	public void unloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
		
		if (null != _dpsCordovaWebView) {
			// The blocker goes back on before the page is unloaded, hiding the content until a
			// later loadContent removes it.
			_lifecycleDelegate.addVisibilityBlocker(this);
			_dpsCordovaWebView.unloadContent();
		}
		
		_hasLoadRequested = false;
		_hasLoadCompleted = false;
		_savedState = null;
		_canDispatchOnAppear.set(true);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		
		// Removes the handlers that loadContent added, so a stopped or started fragment no longer
		// pauses or resumes an unloaded view.
		_collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
	}

	public void addScrollListener(ScrollListener listener) {
		if (_dpsCordovaWebView != null) {
			_dpsCordovaWebView.addScrollListener(listener);
		}
	}

	public void removeScrollListener(ScrollListener listener) {
		if (_dpsCordovaWebView != null) {
			_dpsCordovaWebView.removeScrollListener(listener);
		}
	}
	
	@Override
	public void onPageFinished() {
		// FULL is set before the HTML delegate hears about the page; forceNextReload and
		// unloadContent set it back to NONE.
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

		if (_lifecycleDelegate instanceof IHtmlLifecycle) {
			((IHtmlLifecycle)_lifecycleDelegate).onPageFinished();
		}
		
		// From here on, restoreState applies a bundle immediately, and a bundle that arrived
		// during loading is applied now.
		_hasLoadCompleted = true;
		internalRestoreState();
	}
	
	/**
	 * Use for checking if the webpage has actually loaded and not hasLoadRequested.
	 * @return true if the page has completed loading otherwise false.
	 */
	public boolean hasLoadCompleted () {
		return _hasLoadCompleted;
	}
	
	public void scrollTo(int x, int y) {
		if (null != _dpsCordovaWebView) {
			_dpsCordovaWebView.getView().scrollTo(x, y);
		}
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Override in subclass.
	}

	@Override
	public boolean rejectOnTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public CollectionContext getCollectionContext() {
		return _collectionContext;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}
	
	@Override
	public ContentElement getContentElement() {
		return _contentContext == null ? null : _contentContext.getDynamicContent();
	}
	
	@Override
	public String getWebViewId() {
		return _id;
	}

	@Override
	public IDpsWebViewSetting.WebViewType getWebViewType() {
		return _webViewType;
	}

	@Override
	public boolean isMigrated() {
		return _isMigrated;
	}

	@Override
	public boolean scaleContentToFit() {
		return _scaleContentToFit;
	}

	@Override
	public boolean useTransparentBackground() {
		return _useTransparentBackground;
	}

	@Override
	public boolean userInteractionEnabled() {
		return _userInteractionEnabled;
	}
	
	/**
	 * Removes this view's visibility blocker from the lifecycle delegate.
	 */
	void makeVisible() {
		// Called by loadContent on every call that finds a web view, including repeat calls.
		_lifecycleDelegate.removeVisibilityBlocker(this);
	}
	
	/**
	 * Save state of the current WebView into specified Bundle
	 * - note this use the native WebView saveState function so it behavior 
	 *   and persistence of the state is not guaranteed in future version of 
	 *   Android. Refer to WebView documentation for more information.
	 */
	public void saveState(Bundle outState)
	{
		// getView is null before creation or after release; then nothing is written to outState.
		WebView webView = (WebView) getView();
		if (webView != null)
		{
			webView.saveState(outState);
		}
	}

	/**
	 * Restore previous state of WebView from specified Bundle
	 */
	public void restoreState(Bundle inState)
	{
        /*
         * Restore right away only if the page has finished loading;
         * otherwise onPageFinished or loadContent restores it later.
         */
        this._savedState = inState;
		if (this.hasLoadCompleted())
		{
            this.internalRestoreState();
		}
	}

    /**
     * If the following requirements are met, internally restore WebView to the saved state:
     * 1. A valid restore state bundle exists.
     * 2. An actual WebView instance exists.
     */
    private void internalRestoreState()
    {
        if (this._savedState != null)
        {
            WebView webView = (WebView) this.getView();
            if (webView != null)
            {
                webView.restoreState(this._savedState);
                // Cleared only after it is applied, so a call made without a web view keeps the
                // bundle for the next attempt.
                this._savedState = null;
            }
        }
    }
}
