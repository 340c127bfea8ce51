/*
 * Shows a web overlay inside article content. The constructor copies the WebviewOverlay's settings
 * into the inherited web view state, builds a tracker and a lifecycle delegate, and pins the
 * scaling pivot to the top-left corner. The parent view then drives zooming through
 * setScalingFactor, which scales the inner view and resizes its layout by the inverse ratio so
 * that its on-screen footprint stays at the original size. The overlay model is fixed at
 * construction, and getArticleOverlay and getData both return it.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.analytics.OverlayTracker;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.WebviewOverlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.content.IScalableContent;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.IOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView;
import nz.co.synenex.fomo.nelsonmarlb.webview.IDpsWebViewSetting;

/**
 * A web-based overlay view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView  extends DpsAbstractWebView implements IScalableContent,IOverlayView {
	
	final private WebviewOverlay _overlay;
	
	//the factor by which this view  is currently
	//scaled locally, i.e. its size relative to the
	//zoom factor set by the parent view
	private float _localScalingFactor;
	
	//tracker which reports overlay events
	final private OverlayTracker _tracker;
	
	//the width and height of the view as defined in the layout
	private int _origWidth;
	private int _origHeight;
	
	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	
	public WebOverlayView(
			CollectionContext collectionContext,
			DynamicContentContext contentContext,
			WebviewOverlay overlay,
			SignalFactory signalFactory,
			ThreadUtils threadUtils) {
		// The dynamic content is cast to Article here and again for the tracker, so a context
		// holding any other content type throws ClassCastException.
		super(
				IDpsWebViewSetting.WebViewType.OVERLAY,
				collectionContext,
				contentContext,
				overlay.id,
				((Article)contentContext.getDynamicContent()).isMigrated());

		_overlay = overlay;
		
		_tracker = new OverlayTracker(_overlay,((Article)contentContext.getDynamicContent()),collectionContext.getCollectionElement());
		
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart,overlay.autoStartDelay,
				_collectionContext, _backgroundExecutor,signalFactory,threadUtils);
		
		postConstructInitialize();
		
		if (_overlay.contentDescriptionForAutomation != null) {
			_dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);}
		
		// scale from the top-left corner
		_dpsCordovaWebView.getView().setPivotX(0.0f);
		_dpsCordovaWebView.getView().setPivotY(0.0f);
	}
	
	public WebviewOverlay getArticleOverlay() {
		return (_overlay);
	}		

	@Override
	public void unloadContent() {
		super.unloadContent();
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public void setViewportWhenScaled(Rect parentViewport, boolean viewInMotion) {
		
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor,float currentScalingFactor, Rect parentViewport,boolean onScaleEnd) {

		float prevScalingFactor = _localScalingFactor;
		
		// Ratio of the current zoom to the anchor zoom: an anchor of 2.0 and a current zoom of 3.0
		// give 1.5.
		_localScalingFactor = currentScalingFactor / anchorScalingFactor;

		// The field starts at 0, so the first call with any non-zero ratio takes effect, and later
		// calls with an unchanged ratio skip all view work.
		if (Float.compare(_localScalingFactor, prevScalingFactor) != 0) {
			View theView = _dpsCordovaWebView.getView();
			theView.setScaleX(_localScalingFactor);
			theView.setScaleY(_localScalingFactor);
			
			if (theView.getLayoutParams() != null) {
				// The baseline is read only while the stored size is below 1, so the first
				// positive layout size seen becomes the reference for every later division.
				if (_origHeight <1) { _origHeight = theView.getLayoutParams().height;}
				if (_origWidth<1) {_origWidth = theView.getLayoutParams().width;}
					
				// Dividing by the factor offsets the view scale. With an original height of 300
				// and a factor of 1.5, the layout height becomes 200, which drawn at 1.5x from the
				// top-left pivot still covers 300 pixels.
				theView.getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
				theView.getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
			}
		}
	}
	
	public OverlayTracker getTracker() {return _tracker;	};
}
