/*
 * Builds Cordova web views for a given web view context. It decides whether plugins are enabled
 * and, if so, loads Cordova preferences and plugin entries from config.xml. It then wraps a new
 * system web view in an engine and a web view, and initializes Cordova before handing the result
 * back. A count of live web views rises on each creation and falls on each release, both under the
 * same lock.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

@Singleton
public class DpsCordovaWebViewFactory {

	@Inject
	ExtensibilityUtils _extensibilityUtils;
	/**
	 * Count of live web views. createWebView increments it and releaseWebView decrements it, and
	 * both run while holding the _webViewPool lock.
	 */
	private int _activeWebViews = 0;
	private final Stack<DpsSystemWebView> _webViewPool = new Stack<>();

	@Inject
	public DpsCordovaWebViewFactory(final BackgroundExecutor executor) {}

	/**
	 * Callers get a fully initialized web view. The plugin interface is created first because both
	 * init and onCordovaInit need it.
	 */
	public DpsCordovaWebView createDpsCordovaWebView(final DpsWebViewContext dpsWebViewContext) {

		CordovaPreferences preferences = new CordovaPreferences();
		ArrayList<PluginEntry> pluginEntries = new ArrayList<>();
		final DynamicContentContext contentContext = dpsWebViewContext.getContentContext();
		final ContentElement contentElement = contentContext == null ? null : contentContext.getDynamicContent();
		final CordovaInterfaceImpl cordovaInterface = new DpsCordovaInterfaceImpl(dpsWebViewContext);

		// A null content element counts as extensibility enabled; otherwise the element decides.
		// When extensibility is off, the engine gets empty preferences and no plugin entries, so
		// no plugins load.
		if (contentElement != null ? _extensibilityUtils.isExtensibilityEnabled(contentElement) : true ) {
			final Activity activity = dpsWebViewContext.getDpsActivity();
			ConfigXmlParser parser = new ConfigXmlParser();
			parser.parse(activity);

			preferences = parser.getPreferences();
			// Intent extras become the preferences bundle. applicationId is set from the app
			// package name after parsing, so it is present whatever config.xml contains.
			preferences.setPreferencesBundle(activity.getIntent().getExtras());
			preferences.set("applicationId", MainApplication.getAppContext().getPackageName());
			pluginEntries = parser.getPluginEntries();
		}
		final DpsSystemWebViewEngine dpsSystemWebViewEngine = new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), preferences);
		final DpsCordovaWebView dpsCordovaWebView = new DpsCordovaWebViewImpl(dpsSystemWebViewEngine);

		if (!dpsCordovaWebView.isInitialized()) {
			dpsCordovaWebView.init(cordovaInterface, pluginEntries, preferences);
		}
		// Runs after init, so the plugin manager it receives already holds the plugin entries.
		cordovaInterface.onCordovaInit(dpsCordovaWebView.getPluginManager());

		return dpsCordovaWebView;
	}

	public void prime(final Context context) {}

	public void releaseWebView(final DpsCordovaWebView dpsCordovaWebView) {

		synchronized (_webViewPool) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
			((DpsSystemWebViewEngine) dpsCordovaWebView.getEngine()).getWebView();
			_activeWebViews--;
		}
	}

	private DpsSystemWebView getWebView(final DpsWebViewContext dpsWebViewContext) {

		synchronized (_webViewPool) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
			// A new web view is created on every call and bound to the context before the engine
			// sees it.
			final DpsSystemWebView webView = createWebView(dpsWebViewContext.getDpsActivity());
			webView.setContext(dpsWebViewContext);
			return webView;
		}
	}

	private DpsSystemWebView createWebView(final Context context) {
		_activeWebViews++;
		return new DpsSystemWebView(context);
	}
}
