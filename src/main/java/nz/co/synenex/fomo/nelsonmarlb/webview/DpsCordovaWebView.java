/*
 * Cordova web view contract that adds content loading and unloading, resume and pause, layout and
 * scroll-listener hooks, and access to the web view client to the standard Cordova web view.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

public interface DpsCordovaWebView extends CordovaWebView {

	DpsSystemWebViewClient getWebViewClient();

	void preLoadContent();

	boolean loadContent(final String packageId);

	void unloadContent();

	void onResume();

	void onPause();

	void setLayoutParams(final ViewGroup.LayoutParams layoutParams);

	void addScrollListener(final DpsAbstractWebView.ScrollListener scrollListener);

	void removeScrollListener(final DpsAbstractWebView.ScrollListener scrollListener);
}
