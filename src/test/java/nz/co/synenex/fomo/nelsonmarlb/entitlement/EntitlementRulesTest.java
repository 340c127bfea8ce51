/*
 * Tests the rules beneath the entitlement features under Robolectric, reaching every service
 * through the application's Dagger ObjectGraph. setUp starts the server before it reads the graph.
 * The tests then feed the services stored data, a saved preference, scripted billing answers or
 * direct handler calls. They assert on error codes, alert messages, signals and what is persisted.
 * Billing answers set with setAnswerForTest are cleared after each test, and the web sign-in test
 * runs its own second server on a temporary copy of the sample data.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dagger.ObjectGraph;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationHandlerFactory;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider;
import nz.co.synenex.fomo.nelsonmarlb.auth.NativeAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.auth.WebViewAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.library.settings.SettingsActivity;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.server.StandInServer;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The rules the entitlement jobs rest on, against the stand-in server: expiry of a stored
 * entitlement, a refused token refresh signing out, the store's answers and the service's refusals
 * turned into error codes and the messages the user sees, the sign-in on the web integrator's page.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementRulesTest {

	@Rule
	public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards; only the web
	 * sign-in test writes to it.
	 */
	@Rule
	public final TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Read in setUp, after the server has started; every test takes its services from it.
	 */
	private ObjectGraph _graph;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		_graph = MainApplication.getApplication().getApplicationGraph();
	}

	@After
	public void storeAnswersUnpaid() {
		// Clears any answer set with setAnswerForTest, so the next test starts from the store's
		// default answer.
		BillingStore.resetForTest();
	}

	@Test
	public void anExpiredEntitlementCountsOnlyOfflineUntilTheServiceAnswersAgain() throws Exception {
		// An entitlement stored by an earlier run, an hour past its duration.
		final List<String> ids = List.of("enttest.expired");
		final EntitlementDescriptor stored = new EntitlementDescriptor();
		stored.productId = ids.get(0);
		stored.accessTicket = "old-ticket";
		stored.signature = "old-signature";
		// Example: the entitlement started 7,200,000 ms ago and lasts 3,600,000 ms, so it ran out
		// 3,600,000 ms ago, one hour back.
		stored.timeStamp = System.currentTimeMillis() - 2 * 3600000L;
		stored.duration = 3600000L;
		// Persisting it puts the entitlement in storage, where the service finds it as an earlier
		// run's leftover.
		new Entitlement(stored).persist();

		final EntitlementService service = _graph.get(EntitlementService.class);
		// Signals hold their handlers weakly: the test keeps its own.
		final List<List<String>> changes = new ArrayList<>();
		final Signal.Handler<List<String>> handler = changes::add;
		service.getEntitlementsChangedSignal().add(handler);
		// Without the offline flag an expired entitlement is not returned; with true it still is.
		assertNull(service.getExistingEntitlement(ids));
		assertEquals("old-ticket", service.getExistingEntitlement(ids, true).getAccessTicket());

		// A request for the product asks the service again; an anonymous device holds nothing, so the
		// stored entitlement is dropped and the request carries the project's ticket instead.
		final Request.Builder request = new Request.Builder().url(AppTestSupport.startServer());
		// Building the headers makes the service ask the server again; the same request later
		// carries the signature header checked below.
		_graph.get(EntitlementHelper.class).addGetEntityHeaders(request, ids);
		assertFalse(service.getExistingEntitlement(ids, true).isEntitlement());
		// The changed signal fired exactly once, carrying the product's id list.
		assertEquals(List.of(ids), changes);
		service.getEntitlementsChangedSignal().remove(handler);
		// The expired row is removed from the database, not just hidden.
		assertNull(Entitlement.getDao().queryForId(ids.get(0)));
		assertEquals(service.getProjectAccessTicket().signature, request.build().header(EntitlementService.SIGNATURE_HEADER));
	}

	@Test
	public void aRefusedTokenRefreshSignsOut() throws Exception {
		// A token kept from an earlier run that the service no longer knows.
		_graph.get(PreferencesService.class).setString("EntitlementAuthToken", "token-of-an-earlier-run");
		final EntitlementService service = _graph.get(EntitlementService.class);
		// The saved token alone makes the service report signed in; the server only judges it when
		// the token is refreshed.
		assertTrue(service.isAuthenticated());
		final List<String> changes = new ArrayList<>();
		final Signal.Handler<PropertyChange<AuthenticationProvider>> handler =
				change -> changes.add(change.getPropertyName() + "=" + change.getNewValue());
		service.getChangedSignal().add(handler);

		service.refreshAuthToken();
		assertFalse(service.isAuthenticated());
		// Exactly one change is expected: the flag dropping to false.
		assertEquals(List.of("isAuthenticated=false"), changes);
		service.getChangedSignal().remove(handler);
		// The refused token is also erased from preferences, so a later start does not reuse it.
		assertNull(_graph.get(PreferencesService.class).getString("EntitlementAuthToken"));
	}

	@Test
	public void storeAnswersAndRefusedReceiptsGiveTheirCodesAndMessages() throws Exception {
		// setup() takes the activity through create, start and resume, so it can host dialogs.
		final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final PurchasingService store = _graph.get(PurchasingService.class);

		// Each scripted answer, given here with no purchase data and no signature, applies to the
		// purchase that follows it.
		BillingStore.setAnswerForTest(BillingStore.RESULT_ITEM_UNAVAILABLE, null, null);
		// An unavailable item maps to PRODUCT_NOT_AVAILABLE and raises no alert.
		assertEquals(ViewerExceptionCode.PRODUCT_NOT_AVAILABLE, purchase(store, activity));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		BillingStore.setAnswerForTest(BillingStore.RESULT_BILLING_UNAVAILABLE, null, null);
		// Unavailable billing maps to STORE_ERROR and raises the billing alert.
		assertEquals(ViewerExceptionCode.STORE_ERROR, purchase(store, activity));
		assertEquals(text(R.string.alert_billing_unavailable), alertMessage());

		// Owned but without a receipt to restore.
		BillingStore.setAnswerForTest(BillingStore.RESULT_ITEM_ALREADY_OWNED, null, null);
		assertEquals(ViewerExceptionCode.STORE_ERROR, purchase(store, activity));
		assertEquals(text(R.string.alert_no_receipt), alertMessage());

		// A purchase the store grants still needs the service to accept its receipt; this project has
		// no store settings.
		BillingStore.setAnswerForTest(BillingStore.RESULT_OK, "{\"orderId\":\"enttest-1\",\"packageName\":\""
				+ activity.getPackageName() + "\",\"productId\":\"sample.premium\",\"purchaseTime\":1,"
				+ "\"purchaseState\":0,\"purchaseToken\":\"enttest-token\"}", "c2lnbmF0dXJl");
		// The purchase data names the app's own package. The server then refuses the receipt
		// because the project lacks store settings, which gives PROJECT_CONFIGURATION.
		assertEquals(ViewerExceptionCode.PROJECT_CONFIGURATION, purchase(store, activity));
		assertEquals(text(R.string.alert_missing_shared_secret), alertMessage());
		// A refused receipt leaves no entitlement stored for the product.
		assertNull(_graph.get(EntitlementService.class).getExistingEntitlement(List.of("sample.premium")));
	}

	@Test
	public void aFailedSignInThatMayPassAsksToTryLater() {
		final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		NativeAuthenticationFragment.showAuthenticationDialog(activity);
		final NativeAuthenticationFragment dialog = (NativeAuthenticationFragment) activity.getFragmentManager()
				.findFragmentByTag("NativeAuthenticationFragment");

		// What the service throws when the sign-in service can't be reached.
		_graph.get(AuthenticationHandlerFactory.class).createAuthenticationHandler(dialog)
				.respondToAuthentication(new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "unreachable", true));
		final TextView error = (TextView) dialog.getView().findViewById(R.id.auth_error);
		// The temporary-failure message shows, and the same dialog stays open for another try.
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(text(R.string.authenticationFailedTemporary), error.getText().toString());
		assertSame(dialog, activity.getFragmentManager().findFragmentByTag("NativeAuthenticationFragment"));
	}

	@Test
	public void signInOnTheWebIntegratorsPage() throws Exception {
		// A server of its own, on the sample data switched to the web integrator as the README says,
		// takes the app's entitlement calls.
		final StandInServer server = webIntegratorServer();
		// The finally block stops the extra server even when an assertion fails.
		try {
			final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			// Sends the app's entitlement calls to the new server instead of the default one.
			AppTestSupport.endpoints().put("entitlement", server.getBaseUrl() + "/entitlement");
			final EntitlementService service = _graph.get(EntitlementService.class);
			// Reloading project info picks up recommendedIntegrator=web, which switches sign-in to
			// the web view.
			service.refreshProjectInfo();
			assertTrue(service.isAuthenticationUsingWebView());

			signInOnThePage(activity, "rita", "not-her-password");
			// A wrong password reaches the app through the redirect and shows the web error alert.
			assertEquals(text(R.string.authenticationWebError), alertMessage());
			assertFalse(service.isAuthenticated());

			signInOnThePage(activity, "rita", "harbour-lights");
			// Signing in through the redirect completes asynchronously, so the test polls the
			// service.
			AppTestSupport.waitUntil("the sign-in", service::isAuthenticated);
		} finally {
			server.stop();
		}
	}

	// =============================================================================================

	/** A stand-in server on a copy of the sample's sign-in data, its settings naming the web integrator. */
	private StandInServer webIntegratorServer() throws Exception {
		final File data = _folder.getRoot();
		// Copies only the sign-in data files; the publication file is written separately below.
		for (String file : new String[] { "users.json", "signing-key.txt", "web-sign-in.html" }) {
			Files.copy(new File(StandInServer.DEFAULT_DATA_FOLDER, file).toPath(), new File(data, file).toPath());
		}
		final ObjectMapper json = new ObjectMapper();
		final ObjectNode publication = (ObjectNode) json.readTree(new File(StandInServer.DEFAULT_DATA_FOLDER, "sample-publication/publication.json"));
		((ObjectNode) publication.get("project")).put("recommendedIntegrator", "web");
		json.writeValue(_folder.newFolder("sample-publication").toPath().resolve("publication.json").toFile(), publication);
		// Port 0 lets the system pick a free port; the test reads the address back with
		// getBaseUrl.
		final StandInServer server = new StandInServer(0, data);
		server.start();
		return server;
	}

	/**
	 * Opens the web sign-in dialog, posts the form of the page it loads and hands the redirect of
	 * the answer to its web view's client, as the page would.
	 */
	private static void signInOnThePage(Activity activity, String user, String password) throws Exception {
		WebViewAuthenticationFragment.showAuthenticationDialog(activity);
		final WebView page = (WebView) activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment")
				.getView().findViewById(R.id.authentication_view);
		// The page the dialog loaded is the sign-in form, so its URL is both fetched and posted
		// to.
		final String url = shadowOf(page).getLastLoadedUrl();
		// Redirects are not followed, so the answer's Location header can be handed to the web
		// view's client.
		final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
		try (Response form = http.newCall(new Request.Builder().url(url).build()).execute()) {
			assertTrue(form.body().string().contains("<form method=\"post\">"));
		}
		final RequestBody fields = new FormBody.Builder().add("username", user).add("password", password).build();
		try (Response answer = http.newCall(new Request.Builder().url(url).post(fields).build()).execute()) {
			// Gives the redirect target to the app's web view client, the same way a redirected
			// page load would reach it.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, answer.header("Location"));
		}
		AppTestSupport.idle();
	}

	/**
	 * Each call here is expected to fail: the throwable is cast to EntitlementException to read
	 * its code, after idle has let any alert appear.
	 */
	private static ViewerExceptionCode purchase(PurchasingService store, SettingsActivity activity) throws Exception {
		final Operation<?> operation = store.purchase(activity, "sample.premium");
		operation.waitForCompletion();
		AppTestSupport.idle();
		return ((EntitlementException) operation.getThrowable()).getErrorCode();
	}

	private static String alertMessage() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("an alert", dialog);
		final String message = shadowOf(dialog).getMessage().toString();
		// Dismisses the alert and resets the shadow so the next call sees only a new alert, not
		// this one again.
		dialog.dismiss();
		ShadowAlertDialog.reset();
		return message;
	}

	private static String text(int id) {
		// Resolves a string resource through the application's context.
		return MainApplication.getApplication().getString(id);
	}
}
