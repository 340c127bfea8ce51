/*
 * Engine-side mirror of the same extra methods, so a web view can delegate each call one-to-one,
 * on top of the standard Cordova engine duties inherited from the base interface.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine {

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
