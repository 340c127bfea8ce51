/*
 * Tests the sign-in, sign-out, paywall, purchase and metering features by driving the launched app
 * under Robolectric. Each test launches the activity through AppTestSupport and takes services
 * from the application's object graph. It then clicks views and polls with
 * AppTestSupport.waitUntil until the asynchronous work has shown itself in views, toasts, logs or
 * service state. The private helpers at the end lay out the window's decor view before every
 * search, so that views added since the last pass have sizes and positions. openArticle reaches
 * the Features collection through the drawer, while tapCard only searches what is already on
 * screen.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.auth.NativeAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.PaywallView;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

import okhttp3.Response;

/**
 * The sign-in, paywall, purchase and metering jobs, through the launched app against the stand-in
 * server (rita / harbour-lights holds sample.premium; the features collection holds "premium",
 * locked behind it, and the metered "column" and "letters", one preview a month).
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementJobsTest {

	/**
	 * The product id list passed to both refreshEntitlements and getExistingEntitlement; List.of
	 * makes it immutable, so the tests can share it.
	 */
	private static final List<String> PREMIUM = List.of("sample.premium");

	/**
	 * JUnit applies a rule only when it is a public field; each test instance gets a new Reset.
	 */
	@Rule
	public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

	@Test
	public void signInFromTheDrawerWithUserNameAndPassword() {
		final Activity activity = AppTestSupport.launch().get();
		// Taken from the application's graph so the asserts below read the service's state after
		// the dialog's clicks.
		final EntitlementService auth = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
		drawerRow(activity, R.string.menu_sign_in).performClick();
		// Runs the queued work so the dialog's fragment has been added before it is looked up by
		// tag.
		AppTestSupport.idle();
		final NativeAuthenticationFragment dialog = (NativeAuthenticationFragment) activity.getFragmentManager()
				.findFragmentByTag("NativeAuthenticationFragment");
		assertNotNull("the drawer's sign-in item opens the sign-in dialog", dialog);
		final View view = dialog.getView();
		final EditText user = (EditText) view.findViewById(R.id.auth_user_name);
		final EditText password = (EditText) view.findViewById(R.id.auth_password);
		final TextView error = (TextView) view.findViewById(R.id.auth_error);
		// The dialog is wide enough to show the Sign In button's whole text.
		final TextView button = (TextView) view.findViewById(R.id.auth_sign_in);
		assertNotNull(AppTestSupport.findViewByText(view, text(R.string.auth_sign_in)));
		// The label is measured with the button's own paint and compared with the width left
		// inside its padding. A label wider than that space would not fit.
		assertTrue(button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight()
				>= button.getPaint().measureText(text(R.string.auth_sign_in)));

		// Empty fields are marked and nothing is asked of the server.
		view.findViewById(R.id.auth_sign_in).performClick();
		// String.valueOf turns a missing error into "null", so a field without a mark fails this
		// equality rather than throwing.
		assertEquals(text(R.string.auth_user_name_required), String.valueOf(user.getError()));
		assertEquals(text(R.string.auth_password_required), String.valueOf(password.getError()));
		// The general error line stays hidden because the local check stopped the request before
		// any server answer.
		assertEquals(View.GONE, error.getVisibility());

		// A wrong password is refused with the code's message; editing a field clears its mark.
		user.setText("rita");
		password.setText("not-her-password");
		// Only the user field is checked here, before the click that could set new marks.
		assertNull(user.getError());
		view.findViewById(R.id.auth_sign_in).performClick();
		// The refusal comes back asynchronously, so the test polls until the error line becomes
		// visible.
		AppTestSupport.waitUntil("the refusal", () -> error.getVisibility() == View.VISIBLE);
		assertEquals(text(R.string.authenticationFailedNotTemporary), error.getText().toString());
		assertFalse(auth.isAuthenticated());

		password.setText("harbour-lights");
		view.findViewById(R.id.auth_sign_in).performClick();
		// A successful sign-in shows as the fragment being removed, because isAdded turns false
		// once it is dismissed.
		AppTestSupport.waitUntil("the dialog to close", () -> !dialog.isAdded());
		assertTrue(auth.isAuthenticated());
		// The row is looked up only to confirm that the drawer now offers sign-out; its view is
		// not used.
		drawerRow(activity, R.string.menu_sign_out);
	}

	@Test
	public void signOutFromTheDrawerForgetsTheUsersEntitlements() throws Exception {
		final Activity activity = AppTestSupport.launch().get();
		final EntitlementService entitlements = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
		// The drawer offers sign-in before anyone signs in; the lookup is the check.
		drawerRow(activity, R.string.menu_sign_in);
		// Signs in through the service directly, skipping the dialog that the previous test
		// covers.
		assertTrue(entitlements.authenticate("rita", "harbour-lights", null));
		entitlements.refreshEntitlements(PREMIUM);
		// The signed-in refresh grants premium, so the sign-out below has an entitlement to drop.
		assertTrue(entitlements.getExistingEntitlement(PREMIUM).isEntitlement());

		drawerRow(activity, R.string.menu_sign_out).performClick();
		// Sign-out completes asynchronously, so the test waits on the service's flag.
		AppTestSupport.waitUntil("the sign-out", () -> !entitlements.isAuthenticated());
		assertNoEntitlement(entitlements);
		drawerRow(activity, R.string.menu_sign_in);

		// The app starts over at the top-level collection in a cleared task, once the sign-out has ended.
		final Intent[] restart = new Intent[1];
		// The intent is kept in a one-element array because lambdas capture only effectively final
		// locals. getNextStartedActivity hands out started intents one at a time, so ones without
		// the load_at extra are passed over until the restart appears.
		AppTestSupport.waitUntil("the collection view restarts", () ->
				(restart[0] = shadowOf(MainApplication.getApplication()).getNextStartedActivity()) != null && restart[0].hasExtra("load_at"));
		assertEquals(CollectionActivity.class.getName(), restart[0].getComponent().getClassName());
		// The clear-task bit is masked out of the intent's combined flags.
		assertTrue((restart[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

		// An answer that the server gave before a sign-out, and that arrives after it, is dropped.
		assertTrue(entitlements.authenticate("rita", "harbour-lights", null));
		// The service's HttpUtils is swapped for one whose client has an extra interceptor. Each
		// response is fetched from the server, then logout runs, and only then is the response
		// handed back. refreshEntitlements therefore receives an answer given while the user was
		// still signed in.
		final HttpUtils http = entitlements._httpUtils;
		entitlements._httpUtils = new HttpUtils(http.getHttpClient().newBuilder().addInterceptor(chain -> {
			final Response answer = chain.proceed(chain.request());
			entitlements.logout();
			return answer;
		}).build(), () -> entitlements._settingsService);
		// The refresh has to discard that late answer, leaving the user signed out with nothing
		// granted.
		entitlements.refreshEntitlements(PREMIUM);
		assertFalse(entitlements.isAuthenticated());
		assertNoEntitlement(entitlements);
	}

	@Test
	public void lockedArticleShowsThePaywallWhoseOfferStartsAPurchase() {
		final Activity activity = AppTestSupport.launch().get();
		// The title picks the locked "premium" article in the Features collection.
		openArticle(activity, "Inside the orchard co-op");
		final View[] paywall = new View[1];
		// The offers come in after the paywall shows.
		AppTestSupport.waitUntil("the paywall's offers", () -> (paywall[0] = paywallOf(activity, "Inside the orchard co-op")) != null
				&& AppTestSupport.visibleTexts(paywall[0]).contains("NZ$4.99"));
		final List<String> texts = AppTestSupport.visibleTexts(paywall[0]);
		// Passing texts.toString() as the message lists every visible text when the check fails.
		assertTrue(texts.toString(), texts.containsAll(List.of("Inside the orchard co-op", "Ana Grove", "Premium stories",
				"Every premium story of the sample publication", "NZ$4.99", text(R.string.paywall_sign_in))));

		// A tap on the offer buys it; the store answers unpaid, so the purchase fails and says nothing.
		AppTestSupport.tap(activity, AppTestSupport.findViewByText(paywall[0], "NZ$4.99"));
		// The failure shows only in the log: an OPERATIONS entry whose message starts with
		// PurchaseOperation, carrying an EntitlementException with code PAYMENT_CANCELLED.
		AppTestSupport.waitUntil("the refused purchase", () -> ShadowLog.getLogsForTag("OPERATIONS").stream()
				.anyMatch(log -> log.msg.startsWith("PurchaseOperation") && log.throwable instanceof EntitlementException
						&& ((EntitlementException) log.throwable).getErrorCode() == ViewerExceptionCode.PAYMENT_CANCELLED));
		// A cancelled payment raises no alert.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void buyingIsRefusedAsUnpaidAndRestoreFindsNothing() throws Exception {
		final Activity activity = AppTestSupport.launch().get();
		final PurchasingService store = MainApplication.getApplication().getApplicationGraph().get(PurchasingService.class);
		final EntitlementService entitlements = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);

		// What an offer's button starts: the store answers unpaid, so nothing is granted or said.
		final Operation<?> purchase = store.purchase((DpsActivity) activity, "sample.premium");
		// Blocks until the operation ends, so its state and throwable can be read at once.
		purchase.waitForCompletion();
		assertEquals(OperationState.FAILED, purchase.getState());
		assertEquals(ViewerExceptionCode.PAYMENT_CANCELLED, ((EntitlementException) purchase.getThrowable()).getErrorCode());
		// Lets any posted UI work, such as an alert, run before the check that none appeared.
		AppTestSupport.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// null rather than a non-entitlement: nothing at all was stored for the product.
		assertNull(entitlements.getExistingEntitlement(PREMIUM));
		assertTrue(store.getReceipts().isEmpty());
	}

	@Test
	public void meteredArticlesCountDownTheMonthsPreviews() {
		final Activity activity = AppTestSupport.launch().get();
		final EntitlementService entitlements = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
		// An AtomicBoolean is a final holder that the signal handler writes and the wait lambda
		// reads.
		final AtomicBoolean depleted = new AtomicBoolean();
		// The handler is kept in a local so that it stays referenced while it is registered with
		// the signal.
		final Signal.Handler<Boolean> handler = depleted::set;
		entitlements.getPreviewsDepletedSignal().add(handler);
		openArticle(activity, "Tides and the town");
		final String app = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
		// The expected toast is the resource's format filled with the app's label, the same way
		// the app would build it.
		final String toast = String.format(text(R.string.paywall_metering_toast), app);
		AppTestSupport.waitUntil("the preview's toast", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// paywallOf returns null when no shown paywall carries this title.
		assertNull("a metered article is free to preview while previews last", paywallOf(activity, "Tides and the town"));

		// The dwell counts the month's one preview; the counted article stays open, the next metered
		// article is locked.
		AppTestSupport.waitUntil("the dwell to count the preview", depleted::get);
		// Removed so the signal stops calling a handler the test no longer needs.
		entitlements.getPreviewsDepletedSignal().remove(handler);
		AppTestSupport.idle();
		// Counting the preview does not lock the article that is already open.
		assertNull(paywallOf(activity, "Tides and the town"));
		// Going back returns to the collection, where the next metered card is.
		activity.onBackPressed();
		tapCard(activity, "Letters from the bays");
		AppTestSupport.waitUntil("the paywall of the next metered article", () -> paywallOf(activity, "Letters from the bays") != null);
		assertNotNull(AppTestSupport.findViewByText(paywallOf(activity, "Letters from the bays"), "Premium stories"));
	}

	// =============================================================================================

	/**
	 * Opens the Features collection from the drawer, waits for the drawer to close (frames drawn
	 * move it) and taps the article's card.
	 */
	private static void openArticle(Activity activity, String title) {
		// The drawer layout is taken as the parent of the view with the drawer id.
		final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer).getParent();
		AppTestSupport.drawerRow(activity, "Features").performClick();
		AppTestSupport.waitUntil("the drawer to close", () -> {
			final View root = root(activity);
			// createBitmap needs a positive width and height, so this relies on root having laid
			// the view out at a real size.
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			return !drawer.isDrawerVisible(Gravity.LEFT);
		});
		tapCard(activity, title);
	}

	/**
	 * Finds a view showing the title, then climbs its parents until it reaches a CardView. If the
	 * climb hits a parent that is not a View, the candidate becomes null and the wait tries again.
	 */
	private static void tapCard(final Activity activity, final String title) {
		final View[] card = new View[1];
		AppTestSupport.waitUntil("the card of " + title, () -> {
			card[0] = AppTestSupport.findViewByText(root(activity), title);
			while (card[0] != null && !(card[0] instanceof CardView)) {
				card[0] = card[0].getParent() instanceof View ? (View) card[0].getParent() : null;
			}
			return card[0] != null;
		});
		// card[0] is set because the wait ends once the lambda has reported a card.
		card[0].performClick();
	}

	/** The shown paywall whose title is the given one, or null. */
	private static View paywallOf(Activity activity, String title) {
		// Returns the first PaywallView anywhere in the decor view that contains the title's text.
		for (PaywallView paywall : AppTestSupport.findViews(root(activity), PaywallView.class)) {
			if (AppTestSupport.findViewByText(paywall, title) != null) {
				return paywall;
			}
		}
		return null;
	}

	/**
	 * A refresh sent once nobody is signed in may leave the device's own answer, a non-entitlement.
	 */
	private static void assertNoEntitlement(EntitlementService entitlements) {
		final Entitlement held = entitlements.getExistingEntitlement(PREMIUM);
		// Passes if nothing is stored, or if what is stored does not grant access.
		assertTrue("held " + held, held == null || !held.isEntitlement());
	}

	private static View drawerRow(Activity activity, int text) {
		// Resolves the string resource, then looks up the drawer row by its text.
		return AppTestSupport.drawerRow(activity, text(text));
	}

	private static View root(Activity activity) {
		final View root = activity.getWindow().getDecorView();
		// Lays out the tree before returning it, so searches and drawing see current sizes.
		AppTestSupport.layout(root);
		return root;
	}

	private static String text(int id) {
		// Resolves a string resource through the application's context.
		return MainApplication.getApplication().getString(id);
	}
}
