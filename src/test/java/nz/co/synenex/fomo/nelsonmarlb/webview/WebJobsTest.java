/*
 * Drives the launched app's web views under Robolectric and checks them through the shadow
 * WebView: the last loaded URL, the client's shouldInterceptRequest responses, the JavaScript
 * interfaces the app added, and the last script it evaluated. Since scripts do not run, call()
 * plays the page's side of a Cordova call on the bridge and parses the app's callbackFromNative
 * reply, while webView() polls the view tree for a web view of a given type that has been asked to
 * load. launch() starts the app and waits for its cards, and openHarbour() taps the harbour card
 * to reach the article's web view. Tests that need plugins turn EnableExtensibility on before the
 * web view they call is created.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.common.io.CharStreams;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * The web jobs, through the launched app: the HTML card "weather" and the HTML article "harbour"
 * (opened from its card) load their pages from the downloaded content; a link to an outside site
 * opens the in-app browser; the page's Cordova calls reach the app's plugins and their answers
 * come back to the page; a development server's start shows the article it serves. JavaScript
 * does not run under Robolectric: the page's calls are made on the objects the app adds to the
 * page ("cordovaBridge" for cordova.js, "dpsNative" for the viewer's page scripts), and the answers
 * are read from the scripts the app runs in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

	@Rule
	public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

	/**
	 * Set by launch() or by the development-server test; the helpers search this activity's window
	 * for views.
	 */
	private Activity _activity;
	/**
	 * Makes each callback id unique within a test, e.g. CQMDevice1 then CQMApplication2, so one
	 * reply cannot be taken for an earlier one; JUnit makes a new instance for each test, so
	 * numbering restarts at 1.
	 */
	private int _nextCallbackId = 1;

	@Test
	public void htmlCardsAndArticlesLoadTheirDownloadedPages() throws Exception {
		launch();
		final DpsSystemWebView card = webView(IDpsWebViewSetting.WebViewType.CARD);
		assertLoadsItsDownloadedIndex(card, "weather", "Weather on the bay");

		final DpsSystemWebView article = openHarbour();
		final File index = assertLoadsItsDownloadedIndex(article, "harbour", "Harbour at dawn");

		// Its shared style sheet comes from the downloaded shared resource.
		final String styleUrl = Uri.fromFile(new File(index.getParentFile(), "../sample-styles/style.css").getCanonicalFile()).toString();
		// A non-null response means the app's client serves the file itself rather than leaving
		// the request to the web view.
		final WebResourceResponse style = shadowOf(article).getWebViewClient().shouldInterceptRequest(article, styleUrl);
		assertNotNull(style);
		assertEquals("text/css", style.getMimeType());
		assertTrue(CharStreams.toString(new InputStreamReader(style.getData(), StandardCharsets.UTF_8)).contains("{"));
	}

	@Test
	public void harboursPageLoadsCordovaAndItsPluginListFromTheApp() throws Exception {
		// Set before launch, so the article's web view is created with extensibility on.
		MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class).setBoolean("EnableExtensibility", true);
		launch();
		final DpsSystemWebView article = openHarbour();
		final String url = shadowOf(article).getLastLoadedUrl();
		// The loaded URL is a file URL, so its path reads the page straight from disk.
		final String page = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
		assertTrue(page.contains("<script src=\"cordova.js\"></script>"));

		// cordova.js and the plugin list it loads beside the page come from the app's www/ assets.
		for (String script : new String[] { "cordova.js", "cordova_plugins.js" }) {
			// Each script's URL lies in the page's folder: the URL up to and including its last
			// slash, followed by the script name.
			final WebResourceResponse served = shadowOf(article).getWebViewClient().shouldInterceptRequest(article,
					url.substring(0, url.lastIndexOf('/') + 1) + script);
			assertNotNull(script, served);
			// The served text must equal the asset file under www/ exactly.
			assertEquals(CharStreams.toString(new InputStreamReader(MainApplication.getAppContext().getAssets().open("www/" + script), StandardCharsets.UTF_8)),
					CharStreams.toString(new InputStreamReader(served.getData(), StandardCharsets.UTF_8)));
		}
	}

	@Test
	public void anOutsideLinkOpensTheInAppBrowser() throws Exception {
		launch();
		final DpsSystemWebView article = openHarbour();
		final String page = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(article).getLastLoadedUrl()).getPath()).toPath()), StandardCharsets.UTF_8);
		// Takes the first https link that opens in a new window (target _blank).
		final Matcher link = Pattern.compile("<a href=\"(https://[^\"]+)\" target=\"_blank\"").matcher(page);
		assertTrue(link.find());
		final Uri site = Uri.parse(link.group(1));

		// The page's script (webview_shared/adobedps_new_windows.js) hands the new-window link to the
		// viewer.
		((DpsWebViewJavascriptInterface) shadowOf(article).getJavascriptInterface("dpsNative")).openInNewWindow(site.toString());
		// Lets queued main-thread work, such as the fragment transaction, run before the fragment
		// is looked up by its tag.
		AppTestSupport.idle();
		final InAppBrowserFragment browser = (InAppBrowserFragment) _activity.getFragmentManager().findFragmentByTag("InAppBrowserFragment");
		assertNotNull(browser);
		// The browser's own WebView must have loaded the link and use InAppBrowserClient as its
		// client.
		final WebView web = (WebView) browser.getView().findViewById(R.id.in_app_browser_web_view);
		assertEquals(site.toString(), shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient() instanceof InAppBrowserClient);
	}

	@Test
	public void pageCallsReachThePluginsAndTheirAnswersComeBack() throws Exception {
		MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class).setBoolean("EnableExtensibility", true);
		launch();
		final DpsSystemWebView card = webView(IDpsWebViewSetting.WebViewType.CARD);

		// Each answer is the success flag followed by the JSON message, as call() returns it.
		assertEquals("true, {\"class\":\"Phone\"}", call(card, "CQMDevice", "getDeviceInfo", "[]"));
		final String application = call(card, "CQMApplication", "getApplicationInfo", "[]");
		assertTrue(application, application.startsWith("true, {\"id\":\"" + MainApplication.getApplication().getPackageName() + "\""));
		assertTrue(application, application.contains("\"isAppSearchEnabled\":true"));
		final String context = call(card, "CQMContext", "getContext", "[]");
		// The context names the card's own entity, weather, with type other, followed by its
		// collection.
		assertTrue(context, context.startsWith("true, {\"entity\":{\"id\":\"urn:sample-publication:dynamicbanner:weather\",\"name\":\"weather\",\"type\":\"other\"},\"collection\":{"));
		assertEquals("true, {\"isAuthenticated\":false}", call(card, "CQMUser", "getUserInfo", "[]"));

		// A page watching the user hears of a sign-in; the user's subscription then shows.
		final SystemWebViewEngine.Bridge bridge = (SystemWebViewEngine.Bridge) shadowOf(card).getJavascriptInterface(SystemWebViewEngine.BRIDGE_NAME);
		// Sent straight on the bridge with the fixed id watch, because call() waits for and checks
		// a one-shot reply.
		bridge.exec("CQMUser", "watchUserInfo", "watch", "[]");
		assertTrue(MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).authenticate("rita", "harbour-lights", null));
		// The watch's reply only comes after the sign-in, and its last flag is true, unlike the
		// false that call() requires of one-shot replies.
		AppTestSupport.waitUntil("the watch's answer", () -> String.valueOf(shadowOf(card).getLastEvaluatedJavascript())
				.startsWith("cordova.callbackFromNative(\"watch\", true, {\"isAuthenticated\":true,\"authToken\":\""));
		assertTrue(shadowOf(card).getLastEvaluatedJavascript().endsWith(", true);"));
		assertEquals("true, {\"subscriptionOffers\":[],\"subscriptionState\":{\"userId\":\"u-rita\",\"activeProductIds\":[\"sample.premium\"]}}",
				call(card, "CQMEntitlement", "getSubscriptionInfo", "[]"));
	}

	@Test
	public void pluginsOnlyForTrustedContentRateLimitedWithErrorCodes() throws Exception {
		// Untrusted content (the sample's) gets no plugins unless the setting enables them.
		launch();
		// Without the setting, the plugin call comes back with its success flag false.
		assertTrue(call(webView(IDpsWebViewSetting.WebViewType.CARD), "CQMDevice", "getDeviceInfo", "[]").startsWith("false, "));

		MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class).setBoolean("EnableExtensibility", true);
		// The article's web view is created after the setting is on, so its calls reach the
		// plugins.
		final DpsSystemWebView article = openHarbour();
		// Ten sign-in refreshes a minute; the eleventh is refused with the quota code.
		for (int i = 0; i < 10; i++) {
			assertEquals("true, null", call(article, "CQMUser", "refreshSignIn", "[]"));
		}
		assertEquals("false, 42", call(article, "CQMUser", "refreshSignIn", "[]"));
		// A token the entitlement service rejects, and none at all.
		assertEquals("false, 43", call(article, "CQMUser", "setAuthToken", "[\"not-a-token\"]"));
		assertEquals("false, 10", call(article, "CQMUser", "setAuthToken", "[\"\"]"));
	}

	@Test
	public void aDevelopmentServersStartShowsItsHtmlArticle() throws Exception {
		// As a development server starts the app: its host and port in the "phonegapServer" extra.
		final String server = Uri.parse(AppTestSupport.startServer()).getAuthority();
		final Intent intent = new Intent(MainApplication.getApplication(), CollectionActivity.class).putExtra("phonegapServer", server);
		_activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();

		// The server's free HTML article, from the server; its controller's view (the web view's
		// container, which Robolectric's web view leaves unsized in) is laid out on screen.
		final DpsSystemWebView article = webView(IDpsWebViewSetting.WebViewType.ARTICLE);
		// The article is loaded from the server at /harbour/, not from downloaded files.
		assertEquals("http://" + server + "/harbour/", shadowOf(article).getLastLoadedUrl());
		final View container = (View) article.getParent();
		// Lays the window out on each poll until the container is shown and has both a width and a
		// height.
		AppTestSupport.waitUntil("the article laid out", () -> {
			AppTestSupport.layout(_activity.getWindow().getDecorView());
			return !container.isLayoutRequested() && container.isShown() && container.getWidth() > 0 && container.getHeight() > 0;
		});
	}

	// region helpers

	private void launch() {
		// Waits for the cards as well, so helpers that look up cards or web views start from a
		// filled screen.
		_activity = AppTestSupport.launch().get();
		AppTestSupport.waitForCards(_activity);
	}

	/** Asserts the view loads the index file in the named content's downloaded folder; that file. */
	private static File assertLoadsItsDownloadedIndex(DpsSystemWebView view, String name, String title) throws Exception {
		// The view's context names its content element; its name must match, and its root folder
		// holds the index that was loaded.
		final DynamicContent content = (DynamicContent) view.getDpsWebViewContext().getContentElement();
		assertEquals(name, content.getName());
		final File index = new File(content.getRoot(), "index.html");
		// Compared with the index's file URL, so the page must come from the downloaded folder.
		assertEquals(Uri.fromFile(index).toString(), shadowOf(view).getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("<title>" + title + "</title>"));
		return index;
	}

	/** Opens "harbour" from its card; the article's web view, once asked to load. */
	private DpsSystemWebView openHarbour() {
		// Finds the view showing the card's title and climbs its parents to the enclosing
		// CardView, which is the view that takes the tap.
		View card = AppTestSupport.findViewByText(_activity.getWindow().getDecorView(), "Harbour at dawn");
		while (!(card instanceof CardView)) {
			card = (View) card.getParent();
		}
		AppTestSupport.tap(_activity, card);
		return webView(IDpsWebViewSetting.WebViewType.ARTICLE);
	}

	/** Waits for the app's web view of the type that has been asked to load its page. */
	private DpsSystemWebView webView(final IDpsWebViewSetting.WebViewType type) {
		// A one-element array lets the lambda hand back the view it finds.
		final DpsSystemWebView[] found = new DpsSystemWebView[1];
		AppTestSupport.waitUntil("a " + type + " web view", () -> {
			for (DpsSystemWebView view : AppTestSupport.allViews(_activity.getWindow().getDecorView(), DpsSystemWebView.class)) {
				// A view counts only once it has a loaded URL, so one still being set up is passed
				// over; the first match in view order wins.
				if (view.getWebViewType() == type && shadowOf(view).getLastLoadedUrl() != null) {
					found[0] = view;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Calls the plugin as cordova.exec does and waits for the answer the app sends to the page;
	 * its success flag and message, e.g. {@code true, {"class":"Phone"}}.
	 */
	private String call(final DpsSystemWebView view, String service, String action, String args) {
		final String callbackId = service + _nextCallbackId++;
		final SystemWebViewEngine.Bridge bridge = (SystemWebViewEngine.Bridge) shadowOf(view).getJavascriptInterface(SystemWebViewEngine.BRIDGE_NAME);
		// bridge.exec takes the service, action, callback id and JSON arguments, as cordova.exec
		// sends a call.
		bridge.exec(service, action, callbackId, args);
		final String start = "cordova.callbackFromNative(\"" + callbackId + "\", ";
		// Waits until the last evaluated script is the reply to this callback id; a reply to any
		// other id has a different prefix and cannot match.
		AppTestSupport.waitUntil("the answer to " + callbackId, () -> {
			final String js = shadowOf(view).getLastEvaluatedJavascript();
			return js != null && js.startsWith(start);
		});
		final String js = shadowOf(view).getLastEvaluatedJavascript();
		// One-shot replies end with false, and the text between the prefix and that ending is
		// returned; e.g. cordova.callbackFromNative("CQMDevice1", true, {"class":"Phone"}, false);
		// gives true, {"class":"Phone"}.
		assertTrue(js, js.endsWith(", false);"));
		return js.substring(start.length(), js.length() - ", false);".length());
	}

	// endregion
}
