package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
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
import nz.co.synenex.fomo.nelsonmarlb.library.settings.SettingsActivity;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

import okhttp3.Request;

/**
 * The rules the entitlement jobs rest on, against the stand-in server: expiry of a stored
 * entitlement, a refused token refresh signing out, the store's answers and the service's refusals
 * turned into error codes and the messages the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementRulesTest {

	@Rule
	public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

	private ObjectGraph _graph;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		_graph = MainApplication.getApplication().getApplicationGraph();
	}

	@After
	public void storeAnswersUnpaid() {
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
		stored.timeStamp = System.currentTimeMillis() - 2 * 3600000L;
		stored.duration = 3600000L;
		new Entitlement(stored).persist();

		final EntitlementService service = _graph.get(EntitlementService.class);
		// Signals hold their handlers weakly: the test keeps its own.
		final List<List<String>> changes = new ArrayList<>();
		final Signal.Handler<List<String>> handler = changes::add;
		service.getEntitlementsChangedSignal().add(handler);
		assertNull(service.getExistingEntitlement(ids));
		assertEquals("old-ticket", service.getExistingEntitlement(ids, true).getAccessTicket());

		// A request for the product asks the service again; an anonymous device holds nothing, so the
		// stored entitlement is dropped and the request carries the project's ticket instead.
		final Request.Builder request = new Request.Builder().url(AppTestSupport.startServer());
		_graph.get(EntitlementHelper.class).addGetEntityHeaders(request, ids);
		assertFalse(service.getExistingEntitlement(ids, true).isEntitlement());
		assertEquals(List.of(ids), changes);
		service.getEntitlementsChangedSignal().remove(handler);
		assertNull(Entitlement.getDao().queryForId(ids.get(0)));
		assertEquals(service.getProjectAccessTicket().signature, request.build().header(EntitlementService.SIGNATURE_HEADER));
	}

	@Test
	public void aRefusedTokenRefreshSignsOut() throws Exception {
		// A token kept from an earlier run that the service no longer knows.
		_graph.get(PreferencesService.class).setString("EntitlementAuthToken", "token-of-an-earlier-run");
		final EntitlementService service = _graph.get(EntitlementService.class);
		assertTrue(service.isAuthenticated());
		final List<String> changes = new ArrayList<>();
		final Signal.Handler<PropertyChange<AuthenticationProvider>> handler =
				change -> changes.add(change.getPropertyName() + "=" + change.getNewValue());
		service.getChangedSignal().add(handler);

		service.refreshAuthToken();
		assertFalse(service.isAuthenticated());
		assertEquals(List.of("isAuthenticated=false"), changes);
		service.getChangedSignal().remove(handler);
		assertNull(_graph.get(PreferencesService.class).getString("EntitlementAuthToken"));
	}

	@Test
	public void storeAnswersAndRefusedReceiptsGiveTheirCodesAndMessages() throws Exception {
		final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final PurchasingService store = _graph.get(PurchasingService.class);

		BillingStore.setAnswerForTest(BillingStore.RESULT_ITEM_UNAVAILABLE, null, null);
		assertEquals(ViewerExceptionCode.PRODUCT_NOT_AVAILABLE, purchase(store, activity));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		BillingStore.setAnswerForTest(BillingStore.RESULT_BILLING_UNAVAILABLE, null, null);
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
		assertEquals(ViewerExceptionCode.PROJECT_CONFIGURATION, purchase(store, activity));
		assertEquals(text(R.string.alert_missing_shared_secret), alertMessage());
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
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(text(R.string.authenticationFailedTemporary), error.getText().toString());
		assertSame(dialog, activity.getFragmentManager().findFragmentByTag("NativeAuthenticationFragment"));
	}

	// =============================================================================================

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
		dialog.dismiss();
		ShadowAlertDialog.reset();
		return message;
	}

	private static String text(int id) {
		return MainApplication.getApplication().getString(id);
	}
}
