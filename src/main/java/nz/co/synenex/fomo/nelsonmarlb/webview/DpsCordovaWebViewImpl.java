/*
 * Cordova web view that supports the app's content, lifecycle, layout and scroll calls by
 * forwarding each one straight to its engine. The base class handles standard Cordova behaviour
 * using that same engine.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView{

	/**
	 * Typed copy of the engine passed to super, kept so the extra methods can be called without
	 * casting the base class's engine reference.
	 */
	private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

	public DpsCordovaWebViewImpl(final DpsCordovaWebViewEngine dpsCordovaWebViewEngine) {
		super(dpsCordovaWebViewEngine);
		_dpsCordovaWebViewEngine = dpsCordovaWebViewEngine;
	}

	@Override
	public void preLoadContent() {
		_dpsCordovaWebViewEngine.preLoadContent();
	}

	@Override
	public boolean loadContent(final String packageId) {
		// Returns the engine's result unchanged; what false means is decided by the engine.
		return _dpsCordovaWebViewEngine.loadContent(packageId);
	}

	@Override
	public void unloadContent() {
		_dpsCordovaWebViewEngine.unloadContent();
	}

	@Override
	public void onResume() {
		_dpsCordovaWebViewEngine.onResume();
	}

	@Override
	public void onPause() {
		_dpsCordovaWebViewEngine.onPause();
	}

	@Override
	public void setLayoutParams(final ViewGroup.LayoutParams layoutParams) {
		_dpsCordovaWebViewEngine.setLayoutParams(layoutParams);
	}

	@Override
	public void addScrollListener(final DpsAbstractWebView.ScrollListener scrollListener) {
		_dpsCordovaWebViewEngine.addScrollListener(scrollListener);
	}

	@Override
	public void removeScrollListener(final DpsAbstractWebView.ScrollListener scrollListener) {
		_dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
	}

	@Override
	public DpsSystemWebViewClient getWebViewClient() {
		return _dpsCordovaWebViewEngine.getWebViewClient();
	}
}
