/*
 * Adapts Cordova's SystemWebViewEngine to the app's DpsCordovaWebViewEngine interface by
 * forwarding content loading, lifecycle, layout and scroll-listener calls to the DpsSystemWebView
 * it was built with. The constructor runs the superclass setup, then hands the engine to the
 * view's initEngine and logs performance markers around that call.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.view.ViewGroup;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class DpsSystemWebViewEngine extends SystemWebViewEngine implements DpsCordovaWebViewEngine
{
	/**
	 * The same view passed to the superclass; every forwarding method below delegates to it.
	 */
	private final DpsSystemWebView _dpsSystemWebView;
	
	public DpsSystemWebViewEngine(DpsSystemWebView webView, CordovaPreferences preferences)
	{
		super(webView, preferences);
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");
		// _dpsSystemWebView is assigned only after initEngine returns, so the forwarding methods
		// work only once the constructor has finished.
		webView.initEngine(this);
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");
		_dpsSystemWebView = webView;
	}
	
	@Override
	public void preLoadContent() {
		_dpsSystemWebView.preLoadContent();
	}
	
	@Override
	public boolean loadContent(String url) {
		return _dpsSystemWebView.loadContent(url);
	}
	
	@Override
	public void unloadContent() {
		_dpsSystemWebView.unloadContent();
	}
	
	@Override
	public void onResume()
	{
		_dpsSystemWebView.onResume();
	}
	
	@Override
	public void onPause() 
	{
		_dpsSystemWebView.onPause();
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) 
	{
		_dpsSystemWebView.setLayoutParams(params);
	}
	
	@Override
	public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener)
	{
		_dpsSystemWebView.addScrollListener(scrollListener);
	}
	
	@Override
	public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener)
	{
		_dpsSystemWebView.removeScrollListener(scrollListener);
	}
	
	@Override
	public DpsSystemWebViewClient getWebViewClient()
	{
		// The client comes from the web view's getDpsWebViewClient rather than being stored by the
		// engine.
		return _dpsSystemWebView.getDpsWebViewClient();
	}

	/**
	 * Gives callers the concrete view type rather than the superclass's view.
	 */
	public DpsSystemWebView getWebView() {
		return _dpsSystemWebView;
	}
}
