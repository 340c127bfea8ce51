/*
 * Shows one HTML article inside a WebView held by a private container view, and reports focus,
 * view and scroll events for it. The constructor injects dependencies, resolves the article's HTML
 * URI and subscribes three signal handlers. setContentLifecycle builds the HtmlAssetView lazily on
 * the first state other than EXIT_FAR and forwards each state to it. EXIT_FAR tears the view down
 * and unsubscribes the handlers, and the next state re-subscribes them. The handlers, lifecycle
 * calls and state save/restore all share the nullable _htmlAssetView.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.content.ContentFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.HtmlAssetView;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.ChangeSignalMessage;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView;

public class HtmlArticleContentViewController extends AbstractArticleContentViewController
	implements DpsAbstractWebView.ScrollListener
{
	@Inject
	ContentFactory _contentFactory;
	@Inject
	ArticleViewUtils _articleViewUtils;
	
	/**
	 * A value of 0 marks this as the focus article. Integer.MAX_VALUE holds only until the
	 * constructor stores the real distance.
	 */
	protected int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private HtmlAssetView _htmlAssetView = null;
	/**
	 * Set by unloadController so that setContentLifecycle re-adds the three handlers exactly once
	 * before building a new view, instead of subscribing them twice.
	 */
	private boolean _handlersRemoved = false;
	private final DynamicContentContext _contentContext;
	private final Uri _webViewUri;
	private final HtmlAssetViewContainer _webViewContainer;
	private final CollectionEvents _collectionEvents;
	private final ArticleEvents _articleEvents;
	private final Signal.Handler<Void> _fragmentStartedHandler;
	/**
	 * Acts only when the sender is an Article and a view exists. getAndResetNamedAnchor consumes
	 * the anchor, so each anchor change navigates once.
	 */
	private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = 
			new Signal.Handler<ChangeSignalMessage<String>>(){
		@Override
		public void onDispatch(ChangeSignalMessage<String> message)
		{
			Object sender = message.getSender();
			if (sender instanceof Article && null != _htmlAssetView)
			{
				String namedAnchor = ((Article) sender).getAndResetNamedAnchor();
				_htmlAssetView.navToNamedAnchor(namedAnchor);
			}
		}
	};
	
	public HtmlArticleContentViewController(CollectionContext collectionContext,
			DynamicContentContext contentContext, int distanceFromFocusArticle,
			SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents)
	{
		super(collectionContext, signalFactory);
		// Injection must come first, because the URI lookup below reads _articleViewUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_contentContext = contentContext;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_webViewUri = _articleViewUtils.getDynamicContentHtmlUri(_contentContext.getDynamicContent());
		_webViewContainer = new HtmlAssetViewContainer(collectionContext.getActivity());
		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;
		// When the fragment starts again while this is the focus article, the focus tracking is
		// repeated.
		_fragmentStartedHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data)
			{
				if (_distanceFromFocusArticle == 0)
				{
					onFocus();
				}
			}
		};
		
		_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
		
		_contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
		_contentContext.getDynamicContent().getNamedAnchorChangedSignal()
				.add(_namedAnchorChangedHandler);
		
		// An article created already in focus is tracked at once, without waiting for a distance
		// change.
		if (_distanceFromFocusArticle == 0)
		{
			onFocus();
		}
	}

	@Override
	public View getView()
	{
		return _webViewContainer;
	}
	
	@Override
	public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
	{
		super.setMaxDimensions(maxDimensions, viewableElementIndex);
		
		// Jupiter HTML articles fill the parent. Other articles are aspect-fitted: a 1024x768
		// maximum and a 2048x1024 article give scales 0.5 and 0.75, so scale is 0.5 and the
		// container is 1024x512. A null maxDimensions leaves the layout params as they were.
		if (_articleViewUtils.isJupiterHtmlArticle(_contentContext.getDynamicContent()))
		{
			_webViewContainer.setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else if (null != maxDimensions)
		{			
			Dimension articleDimensions = ((Article) _contentContext.getDynamicContent()).getDimensions();
			float widthScale = (float) maxDimensions.width / (float) articleDimensions.width;
			float heightScale = (float) maxDimensions.height / (float) articleDimensions.height;
			float scale = Math.min(widthScale, heightScale);
			// set the web view container size
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					(int) ((float) articleDimensions.width * scale), 
					(int) ((float) articleDimensions.height * scale));
			_webViewContainer.setLayoutParams(params);
		}
	}

	@Override
	public void unloadController() {
		// The element's state is persisted before teardown, even if no view was ever built.
		_contentContext.getCollectionElement().backgroundPersist();
		// Guarded because unload can run before any view exists or after an earlier unload.
		if (null != _htmlAssetView)
		{
			_htmlAssetView.removeScrollListener(this);
			_htmlAssetView.getLifecycleDelegate().onExitFar();
			_htmlAssetView.releaseWebView();
			_htmlAssetView = null;
			_webViewContainer.removeAllViews();
		}
		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
		_contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
		_contentContext.getDynamicContent().getNamedAnchorChangedSignal()
				.remove(_namedAnchorChangedHandler);
		_handlersRemoved = true;
	}

	@Override
	public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
		// Leaving focus (0 to 2) persists the element. Entering focus from any other distance (3
		// to 0) tracks a view. An unchanged distance (0 to 0) only stores the values.
		if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0)
		{
			_contentContext.getCollectionElement().backgroundPersist();
		}
		else if (_distanceFromFocusArticle != distanceFromFocusArticle && distanceFromFocusArticle == 0)
		{
			onFocus();
		}
		
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
	}
	
	/**
	 * Intentionally empty; visibility is taken from setDistanceFromFocusArticle.
	 */
	@Override
	public void setImmediateVisibility(boolean visibleToUser) {

	}

	@Override
	public void setFragmentAdded(boolean isFragmentAdded)
	{
		// This must run before the super call, because it reads the old _isFragmentAdded.
		// onDisappear fires only on an added-to-removed change while the view is visible and fully
		// loaded.
		if (_isFragmentAdded && (isFragmentAdded == false) && _visibleToUser && 
				(_htmlAssetView != null && _htmlAssetView.hasLoadCompleted()))
		{
			_htmlAssetView.dispatchOnDisappear();
		}

		super.setFragmentAdded(isFragmentAdded);
	}	
	
	@Override
	public void updateWindowSize(WindowSize maxSize) {
		// Only the center location is consumed, whatever the size.
		maxSize.consumeCenterLocation();
	}

	@Override
	public void setContentLifecycle(WindowLocation position, IContentLifecycle.LifecycleState lifecycleState)
	{
		// EXIT_FAR releases the web view and unsubscribes, so the switch below never sees it.
		if (lifecycleState == IContentLifecycle.LifecycleState.EXIT_FAR)
		{
			unloadController();
		}
		else
		{
			if (null == _htmlAssetView)
			{
				// The handlers are re-subscribed after an earlier EXIT_FAR before the view is
				// rebuilt.
				if (_handlersRemoved)
				{
					_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
					_contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
					_contentContext.getDynamicContent().getNamedAnchorChangedSignal()
							.add(_namedAnchorChangedHandler);
					_handlersRemoved = false;
				}
				_htmlAssetView = _contentFactory.getContentForHtmlUri(_collectionContext, _contentContext, _webViewUri,
						((Article) _contentContext.getDynamicContent()).isMigrated());
				
				WebView webView = (WebView)_htmlAssetView.getView();
				// When caching is disabled, the cache is cleared on every rebuild, so stale HTML
				// is not reused.
				if (!_contentContext.isWebViewCachingEnabled()) {
					// prevent the webview from caching
					webView.clearCache(true);
				}				
				
				webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				_htmlAssetView.addScrollListener(this);
				_webViewContainer.addView(webView);
				// The handler is also called directly because the content may already be FULL, and
				// the handler re-checks the current state itself.
				_htmlAssetView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
				_readyHandler.onDispatch(_htmlAssetView);
			}
	
			// Forward the lifecycle state to the HTML content
			switch (lifecycleState)
			{
				case IN_VIEW:
					_htmlAssetView.getLifecycleDelegate().onInView(); break;
				case NEAR:
					_htmlAssetView.getLifecycleDelegate().onNear(0, position); break;
				case FAR:
					_htmlAssetView.getLifecycleDelegate().onFar(0, position); break;
				case OUTSIDE:
					_htmlAssetView.getLifecycleDelegate().onOutside(); break;
				default:
					throw new IllegalStateException("Unhandled lifecycle state: " + lifecycleState);
			}
		}
	}


	private void onFocus()
	{
		// An open event is tracked only when a parent collection element exists; the article view
		// is always tracked.
		CollectionElement parentCE = _collectionContext.getCollectionElement();
		if (null != parentCE)
		{
			_collectionEvents.trackOpen(parentCE, _collectionContext);
		}
		_articleEvents.trackView(_contentContext.getCollectionElement());
	}

	@Override
	public void onLifecycleUpdateStarting() {
		
	}

	/**
	 * Reports true without adding any estimate.
	 */
	@Override
	public boolean addMemoryEstimate(WindowLocation centerLocation) {
		return true;
	}
	
	@Override
	public void setContentScaleToDefault() {
		//not needed
	}	

	/**
	 * Only FULL readiness marks the controller ready and restores the last saved scroll position.
	 */
	private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>(){
		@Override
		public void onDispatch(IContent data) {
			if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL)
			{
				setReadyToDisplay(true);
				_htmlAssetView.scrollToLastSavedPosition();
			}			
		}
	};

	/**
	 * Only scrollPosition changes are handled. A change whose origin caller is this view's own
	 * asset view is skipped, so the view does not re-scroll to a position it produced itself.
	 */
	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler =
			new Signal.Handler<List<PropertyChange<CollectionElement>>>(){
		@Override
		public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
			for (PropertyChange<CollectionElement> collectionElementPropertyChange : changes) 
			{
				if ("scrollPosition".equals(collectionElementPropertyChange.getPropertyName()))
				{
					NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor)collectionElementPropertyChange.getOrigin();
					if (desc.caller != _htmlAssetView)
					{
						_htmlAssetView.scrollToLastSavedPosition();
					}
				}
			}
		}
	};


	//helper class to keep the dimension of the webview as explicitly defined in the layout params
	private static class HtmlAssetViewContainer extends ViewGroup
	{
		public HtmlAssetViewContainer(Activity context)
		{
			super(context);
		}
		
		/**
		 * The container always takes the full spec sizes, and children are measured AT_MOST so
		 * they cannot exceed it.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(w, h);
			
			for (int i = 0; i < getChildCount(); ++i)
			{
				View child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
			}
		}
		
		/**
		 * Every child that is not GONE is stretched over the container's whole bounds.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int width = getWidth();
			int height = getHeight();
			
			for (int i = 0; i < getChildCount(); ++i)
			{
				View child = getChildAt(i);
				if (child.getVisibility() != View.GONE)
				{
					child.layout(0,  0, width, height);
				}
			}
		}
	}
	
	@Override
	public void onScrollEnd(DpsAbstractWebView.Direction yDirection) {
		// Only vertical scrolls are tracked; other directions are ignored.
		if (yDirection == DpsAbstractWebView.Direction.DOWN || yDirection == DpsAbstractWebView.Direction.UP) {
			_articleEvents.trackScroll(_contentContext.getCollectionElement());
		}
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		// A bundle is created only when there is view state to save and super returned null, so
		// the result can still be null. The log then prints 0.
		Bundle b = super.onSaveInstanceState();
		if (_htmlAssetView != null)
		{
			if (b == null)
			{
				b = new Bundle();
			}

			_htmlAssetView.saveState(b);
		}
		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onSaveInstanceState(%x)", hashCode(), 
			(b != null ? b.hashCode() : 0));
		return b;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle b)
	{
		super.onRestoreInstanceState(b);
		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onRestoreInstanceState(%x)", hashCode(), 
				(b != null ? b.hashCode() : 0));
		
		// Saved web view state is applied only when a view already exists; otherwise the bundle's
		// view state is ignored.
		if ((_htmlAssetView != null) && (b != null))
		{
			_htmlAssetView.restoreState(b);
		}
	}	
}
