package nz.co.synenex.fomo.nelsonmarlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionScrollPositionManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.SplashScreenView;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsDiskLruCacheWrapper;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ApplicationOpenHelper;
import nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingService;
import nz.co.synenex.fomo.nelsonmarlb.server.StandInServer;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Starts the app as Android does, for the job tests and the start command ({@link Start}): the
 * stand-in server, the manifest's MainApplication (Robolectric makes it) and the launcher activity
 * the package manager names; waits for the browse view's cards; finds views by text.
 *
 * Robolectric makes a new MainApplication, graph and database for every test but keeps one class
 * loader, so the app's statics outlive a test: the entity DAOs ({@code Publication._dao}, ...),
 * which would go on talking to the last test's database, {@code MainApplication._publication},
 * ORMLite's shared open helper (which the next graph would be handed), CardTemplate's index count,
 * Glide and its disk cache, CollectionActivity's pending link, the callers that keep proofing
 * enabled. The rules for a test that launches the app or touches its database:
 * <ul>
 * <li>take {@code @Rule public final AppTestSupport.Reset reset = new AppTestSupport.Reset();}: it
 * clears those statics before the test, and after it stops the test's background work (the app's
 * background executor) and clears them again, so tests pass in any order in one JVM;</li>
 * <li>reach the app through {@code MainApplication.getApplication().getApplicationGraph()} inside
 * the test, never through objects kept in static fields of the test;</li>
 * <li>wait with {@link #waitUntil} for what the app does on its threads and the main looper; don't
 * sleep.</li>
 * </ul>
 * The stand-in server is one per JVM on port 8765 (the port the app's settings name), started by
 * {@link #startServer()}; tests share its data and must not change it.
 */
public final class AppTestSupport {

	/** How long the app may take to load the sample publication from the stand-in server. */
	public static final long TIMEOUT_MS = 30000;

	private AppTestSupport() {
	}

	/**
	 * Clears the statics the app keeps from one test to the next before each test; after it, stops
	 * the test's background work and clears them again.
	 */
	public static class Reset extends ExternalResource {
		@Override
		protected void before() {
			// Cleared before the test as well, because an earlier test without this rule may have
			// left the statics set.
			resetStatics();
		}

		@Override
		protected void after() {
			// Background work is stopped before clearing. Otherwise a task still running could set
			// a DAO or helper again after the clear.
			stopBackgroundWork();
			resetStatics();
		}
	}

	/** Starts the stand-in server once per JVM (port 8765, stubs/server-data); its base URL. */
	public static String startServer() {
		try {
			return StandInServer.ensureStarted().getBaseUrl();
		} catch (IOException e) {
			throw new IllegalStateException("The stand-in server does not start", e);
		}
	}

	/**
	 * The launcher's intent as the home screen sends it: MAIN/LAUNCHER to the one enabled launcher
	 * entry of the manifest, which the package manager resolves (an alias names its target).
	 */
	public static Intent launcherIntent() {
		final MainApplication app = MainApplication.getApplication();
		final Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		final List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(query, 0);
		// Exactly one launcher entry is expected. With more than one, the resolved activity would
		// depend on which entry came first.
		assertEquals("launcher entries", 1, launchers.size());
		final ActivityInfo info = launchers.get(0).activityInfo;
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(info.packageName, info.name))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	/** The activity class the launcher entry starts (an alias's target). */
	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> launcherActivityClass() {
		final Intent intent = launcherIntent();
		final ResolveInfo resolved = MainApplication.getApplication().getPackageManager().resolveActivity(intent, 0);
		final ActivityInfo info = resolved.activityInfo;
		try {
			// An alias has no class of its own, and its activityInfo names the real activity in
			// targetActivity.
			return (Class<? extends Activity>) Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the server and launches the launcher activity as Android does: created, started,
	 * resumed and shown in its window.
	 */
	public static ActivityController<? extends Activity> launch() {
		startServer();
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherActivityClass(), launcherIntent());
		// setup runs create, start, postCreate, resume and visible in that order.
		controller.setup();
		idle();
		return controller;
	}

	/** Runs what is due on the main looper, letting 50 ms of the app's clock pass. */
	public static void idle() {
		// idleFor moves the paused main looper's clock forward, so posts due within the 50 ms run
		// as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Idles the main looper until the condition holds, letting the background threads work;
	 * fails after {@link #TIMEOUT_MS}.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) {
		waitUntil(what, condition, null);
	}

	private static void waitUntil(String what, BooleanSupplier condition, Activity shown) {
		// This deadline uses the wall clock and not the looper's clock, because the background
		// threads run in real time.
		final long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what + (shown != null ? "; the screen shows " + visibleTexts(shown.getWindow().getDecorView()) : ""));
			}
			try {
				// The short real sleep gives the background threads time between idles; the
				// looper's clock moves only through idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Waits until the activity's browse view shows cards on screen, each bound to its card, and no
	 * splash screen covers them, as a user sees them; those cards, in drawing order.
	 */
	public static List<CardView> waitForCards(final Activity activity) {
		final List<CardView> cards = new ArrayList<>();
		waitUntil("the browse view's cards, with no splash screen over them", new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Cleared every round so that a failed round leaves no stale views in the result.
				cards.clear();
				final View root = activity.getWindow().getDecorView();
				// Layout runs first, so newly added cards have positions and count as shown.
				layout(root);
				cards.addAll(findViews(root, CardView.class));
				for (CardView card : cards) {
					// A card view that is not yet bound to its card means the cards are not ready.
					if (card.getCard() == null) {
						return false;
					}
				}
				return !cards.isEmpty() && findViews(root, SplashScreenView.class).isEmpty();
			}
		}, activity);
		return cards;
	}

	/** Measures and lays out the window at its size, as a frame would. */
	public static void layout(View root) {
		// Runs only when a layout is pending and the window has a width. At zero size, no view
		// would count as shown.
		if (root.isLayoutRequested() && root.getWidth() > 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		}
	}

	/** The views of the given type below root that are shown on screen, in drawing order. */
	public static <T extends View> List<T> findViews(View root, Class<T> type) {
		final List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	/** All views of the given type below root, shown or not, in drawing order. */
	public static <T extends View> List<T> allViews(View root, Class<T> type) {
		final List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(allViews(group.getChildAt(i), type));
			}
		}
		return found;
	}

	/** A finger down and up on the middle of the view's visible part, then the double-tap time. */
	public static void tap(Activity activity, View view) {
		final Rect rect = new Rect();
		assertTrue(view.getGlobalVisibleRect(rect));
		final long down = SystemClock.uptimeMillis();
		// Dispatched through the activity so that the whole touch path runs, as it does for a
		// finger.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0));
		// The up comes 50 ms after the down, well within the long-press timeout, so the pair
		// counts as a tap.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0));
		// Eight idles of 50 ms, 400 ms in all, outlast the default double-tap timeout of 300 ms,
		// so a single tap is confirmed.
		for (int i = 0; i < 8; i++) {
			idle();
		}
	}

	/**
	 * The endpoints the app's configuration service gave, as the app reads them: a test points a
	 * service at its own server by putting its URL here.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> endpoints() {
		try {
			final SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
			// Private members are looked up by name. Renaming _configurationService or
			// getEndpoints breaks this at run time, not at compile time.
			final Field configuration = SettingsService.class.getDeclaredField("_configurationService");
			configuration.setAccessible(true);
			final Method getEndpoints = configuration.getType().getMethod("getEndpoints", String.class);
			getEndpoints.setAccessible(true);
			return (Map<String, String>) getEndpoints.invoke(configuration.get(settings), settings.getConfigurationServiceUrl());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the drawer, as a swipe from the edge does, and waits for its row with the given text. */
	public static View drawerRow(final Activity activity, final String text) {
		final View[] row = new View[1];
		waitUntil("the drawer row " + text, () -> {
			((DrawerLayout) activity.findViewById(R.id.drawer).getParent()).openDrawer(Gravity.LEFT, false);
			layout(activity.getWindow().getDecorView());
			row[0] = findViewByText(activity.findViewById(R.id.drawer_list_container), text);
			return row[0] != null;
		});
		return row[0];
	}

	/** The text view shown on screen below root whose text is the given text, or null. */
	public static TextView findViewByText(View root, String text) {
		for (TextView view : findViews(root, TextView.class)) {
			// contentEquals compares characters with any CharSequence, so styled text matches its
			// plain string.
			if (text.contentEquals(view.getText())) {
				return view;
			}
		}
		return null;
	}

	/** The non-empty texts of the text views shown on screen below root, in drawing order. */
	public static List<String> visibleTexts(View root) {
		final List<String> texts = new ArrayList<>();
		for (TextView view : findViews(root, TextView.class)) {
			final CharSequence text = view.getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString());
			}
		}
		return texts;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		// A view that is not visible or not on screen hides its whole subtree, so its children are
		// skipped.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, found);
			}
		}
	}

	/**
	 * Lets the app's background work end (up to 5 s, idling the main looper), then stops its
	 * background executor, interrupting what still runs, so no work of a finished test writes into
	 * the next one's database.
	 */
	public static void stopBackgroundWork() {
		final MainApplication app = MainApplication.getApplication();
		if (app == null || app.getApplicationGraph() == null) {
			return;
		}
		try {
			final Field pool = BackgroundExecutor.class.getDeclaredField("_instance");
			pool.setAccessible(true);
			// The graph's BackgroundExecutor keeps its pool in a private field, which is read here
			// by reflection.
			final ThreadPoolExecutor background = (ThreadPoolExecutor) pool.get(app.getApplicationGraph().get(BackgroundExecutor.class));
			final long end = System.currentTimeMillis() + 5000;
			int quiet = 0;
			// Five quiet checks in a row, about 100 ms, are needed because one check may fall
			// between two tasks. Any active task resets the count.
			while (quiet < 5 && System.currentTimeMillis() < end) {
				idle();
				quiet = background.getActiveCount() == 0 ? quiet + 1 : 0;
				Thread.sleep(20);
			}
			// shutdownNow interrupts tasks that are still running. The wait is capped at 5 s so a
			// stuck task cannot hang the run.
			background.shutdownNow();
			background.awaitTermination(5, TimeUnit.SECONDS);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller instead of failing here.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Clears the app's statics that outlive a test: the entity DAOs and CardTemplate's index
	 * count, the publication shown, the current activity and first-launch flag, ORMLite's open
	 * helper (closed, and its one-instance count) and DAO cache, Glide and its disk cache, a pending link and the rotation
	 * flag of the collection view, the local broadcast manager and proofing's callers.
	 */
	public static void resetStatics() {
		try {
			for (String name : new String[] { "model.Article", "model.Banner", "model.CardTemplate", "model.Collection",
					"model.DynamicBanner", "model.FilteredCollectionData", "model.Layout", "model.PagedChunk",
					"model.Publication", "model.SharedResource", "model.preflight.MasterAccount",
					"model.joins.ArticleSharedResource", "model.joins.CollectionElement",
					"model.joins.DynamicBannerSharedResource", "model.joins.LayoutCardTemplate",
					"model.joins.UnversionedReference", "entitlement.Entitlement" }) {
				// Each of these classes keeps its DAO in a static _dao. Clearing it makes the next
				// access build a DAO on the new database.
				setStatic(Class.forName("nz.co.synenex.fomo.nelsonmarlb." + name), "_dao", null);
			}
			setStatic(CardTemplate.class, "_count", -1);
			MainApplication.setPublication(null);
			MainApplication.setCurrentActivity(null);
			// Set back to true so the next launch runs as the app's first activity launch.
			MainApplication.setIsFirstActivityLaunch(true);
			setStatic(CollectionActivity.class, "_navToUri", null);
			CollectionScrollPositionManager.IS_ROTATING = false;

			final Field helper = OpenHelperManager.class.getDeclaredField("helper");
			helper.setAccessible(true);
			final OrmLiteSqliteOpenHelper open = (OrmLiteSqliteOpenHelper) helper.get(null);
			if (open != null) {
				// Closed before it is dropped, so its database connection is not left open into
				// the next test.
				open.close();
			}
			// The helper and the instance count are cleared together, so the next graph makes a
			// new helper instead of being handed this one.
			OpenHelperManager.setHelper(null);
			((AtomicInteger) getStatic(ApplicationOpenHelper.class, "_instanceCount")).set(0);
			// ORMLite caches DAOs per connection source and class, and an old entry would point at
			// the closed database.
			DaoManager.clearCache();

			final Method tearDown = Glide.class.getDeclaredMethod("tearDown");
			tearDown.setAccessible(true);
			// tearDown drops Glide's static instance, so the next use builds one for the new
			// application.
			tearDown.invoke(null);
			setStatic(DpsDiskLruCacheWrapper.class, "_wrapper", null);
			// Bound to the first test's application, whose preferences its receivers would read.
			setStatic(LocalBroadcastManager.class, "mInstance", null);
			// A screen of an earlier test that never stopped would keep proofing enabled.
			((Set<?>) getStatic(ProofingService.class, "_enableProofingCallers")).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		final Field field = type.getDeclaredField(name);
		// Rejects an instance field of that name, for which set(null, ...) would fail with a
		// NullPointerException.
		if (!Modifier.isStatic(field.getModifiers())) {
			throw new IllegalArgumentException(name);
		}
		field.setAccessible(true);
		field.set(null, value);
	}
}
