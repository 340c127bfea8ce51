/*
 * These tests drive CollectionActivity from app launch through real input: taps, swipe gestures,
 * back key events, toolbar menu actions and search intents sent via the ActivityController.
 * Progress is tracked through the collection element in focus, which focus() reads from the focus
 * fragment's CollectionContext and which waitForFocus polls by content name. Each waitUntil call
 * polls a condition rather than sleeping, so the tests tolerate asynchronous loading. Tests that
 * edit a server data file write the original bytes back in a finally block, so later tests read
 * unchanged data.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.UpdatePill;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.DpsSwipeRefreshView;
import nz.co.synenex.fomo.nelsonmarlb.content.CrossfadeView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.IOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;

/**
 * The collection view's jobs, each from the app's start against the stand-in server, whose first
 * screen is the browse view of "news" inside the top collection "home": a card opens its article,
 * swipes move between the articles, a tap shows and hides the HUD, whose share button shares the
 * article, back returns to the browse view; the drawer moves between the top-level collections;
 * the refresh button finds a newer version and the update pill loads it; the search view shows
 * the matching articles, or the no-results message.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionViewTest {

	/**
	 * JUnit wraps every test in this class with AppTestSupport.Reset.
	 */
	@Rule
	public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

	@Test
	public void cardOpensItsArticleWhichSwipesSharesTogglesTheHudAndGoesBack() throws Exception {
		final CollectionActivity activity = launch();
		final CollectionFragment browse = activity.getFocusCollectionFragment();
		final View appBar = activity.findViewById(R.id.app_bar_layout);
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// A share app on the device, for the chooser to offer.
		final ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Send");
		// An activity handling text/plain ACTION_SEND is registered with the shadow package
		// manager. The later check of the share intent's component depends on this handler
		// existing.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(sharer);
		final IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(sharer, send);

		// The card opens a new fragment on the back stack with the fixed-layout article in focus,
		// its two pages one above the other and the HUD hidden.
		AppTestSupport.tap(activity, AppTestSupport.findViewByText(root(activity), "The coastal walkway"));
		waitForFocus(activity, "walkway");
		// One back stack entry shows that the card pushed a new fragment rather than replacing the
		// browse view.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		// "HUD hidden" is checked through the app bar's visibility.
		assertEquals(View.INVISIBLE, appBar.getVisibility());

		// The second page's overlays sit on that page where the article places them: the film at
		// (8, 200) of the article is 8 units below the top of page 2 (which starts at 192).
		final View film = overlayView(activity, "film");
		// Among the page views (CrossfadeView) next to the overlay, the one with the largest top
		// margin is the lower page, page 2.
		FrameLayout.LayoutParams pageParams = null;
		final ViewGroup pages = (ViewGroup) film.getParent();
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i) instanceof CrossfadeView) {
				final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pages.getChildAt(i).getLayoutParams();
				pageParams = pageParams == null || params.topMargin > pageParams.topMargin ? params : pageParams;
			}
		}
		// The scale converts article units to layout pixels. For example, a page laid out 512 px
		// wide gives scale 2, so the film's 8-unit offset becomes 16 px beyond the page's margins.
		final float scale = pageParams.width / 256f;
		final FrameLayout.LayoutParams filmParams = (FrameLayout.LayoutParams) film.getLayoutParams();
		// The film sits (8, 8) units from page 2's origin, so its margins are the page's margins
		// plus that scaled offset.
		assertEquals(pageParams.topMargin + Math.round(8 * scale), filmParams.topMargin);
		assertEquals(pageParams.leftMargin + Math.round(8 * scale), filmParams.leftMargin);

		// A tap shows the HUD, whose share button sends the article's share text through the
		// chooser; the next tap hides it.
		final View middle = activity.findViewById(R.id.collection_container);
		// A tap on the container toggles the HUD. The second tap further down hides it again.
		AppTestSupport.tap(activity, middle);
		assertEquals(View.VISIBLE, appBar.getVisibility());
		assertTrue(toolbar.getMenu().findItem(R.id.social_share_button).isVisible());
		// performIdentifierAction runs the share item's handler just as a tap on it would.
		toolbar.getMenu().performIdentifierAction(R.id.social_share_button, 0);
		// The shadow records the chooser intent instead of showing it, so its wrapped share intent
		// can be inspected.
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(sharer, share.getComponent());
		// The share text is passed as the assertion message, so a failure shows what was actually
		// sent.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("The coastal walkway "));
		AppTestSupport.tap(activity, middle);
		assertEquals(View.INVISIBLE, appBar.getVisibility());

		// Swipes move to the next article and back past it to the one before.
		swipe(activity, true);
		waitForFocus(activity, "report");
		swipe(activity, false);
		waitForFocus(activity, "walkway");
		swipe(activity, false);
		waitForFocus(activity, "harbour");

		// Back returns to the browse view of the article's collection, with the HUD.
		pressBack(activity);
		waitForFocus(activity, "news");
		assertSame(browse, activity.getFocusCollectionFragment());
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(View.VISIBLE, appBar.getVisibility());
		AppTestSupport.waitForCards(activity);
		assertNotNull(AppTestSupport.findViewByText(root(activity), "Harbour at dawn"));
	}

	@Test
	public void aCardOpensItsArticleUncoveredEveryTime() {
		final CollectionActivity activity = launch();
		// Three rounds check that opening and closing leaves nothing behind that would cover the
		// article on the next open.
		for (int i = 0; i < 3; i++) {
			// The card grows into a white view over the new fragment; once it has, the article's
			// pages are shown and nothing covers them at the middle of the screen.
			AppTestSupport.tap(activity, AppTestSupport.findViewByText(root(activity), "The coastal walkway"));
			waitForFocus(activity, "walkway");
			final View pages = activity.getFocusCollectionFragment().getView().findViewById(R.id.collection_view_pages);
			// The article counts as uncovered once pages exist and a hit test at the screen centre
			// lands inside the pages view, not on the growing white card.
			AppTestSupport.waitUntil("the article uncovered", () -> !AppTestSupport.findViews(pages, CrossfadeView.class).isEmpty()
					&& isInside(viewAt(root(activity), root(activity).getWidth() / 2, root(activity).getHeight() / 2), pages));
			pressBack(activity);
			waitForFocus(activity, "news");
			AppTestSupport.waitForCards(activity);
		}
	}

	@Test
	public void drawerListsTheTopLevelCollectionsAndMovesBetweenThem() {
		final CollectionActivity activity = launch();
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

		chooseInDrawer(activity, "Features");
		waitForFocus(activity, "features");
		assertEquals("Features", toolbar.getTitle());
		// Requiring the news card to be gone stops the old cards still on screen from satisfying
		// the wait.
		AppTestSupport.waitUntil("the cards of features", () -> AppTestSupport.findViewByText(root(activity), "Harbour at dawn") == null
				&& !AppTestSupport.findViews(root(activity), CardView.class).isEmpty());

		chooseInDrawer(activity, "News");
		waitForFocus(activity, "news");
		assertEquals("News", toolbar.getTitle());
		AppTestSupport.waitUntil("the cards of news", () -> AppTestSupport.findViewByText(root(activity), "Harbour at dawn") != null);
		// Moving between top-level collections through the drawer pushes nothing onto the back
		// stack.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void refreshButtonFindsANewerVersionWhichTheUpdatePillLoads() throws Exception {
		final CollectionActivity activity = launch();
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// The reference and its loaded version are captured before refreshing, so the update can
		// be detected as a version change.
		final UnversionedReference<?> news = focus(activity).getUnversionedReference();
		final String loaded = news.getCurrent().getVersion();

		// Pull to refresh draws its arrow in the update pill style's colours, readable on the
		// circle that takes the style's dark background.
		final DpsSwipeRefreshView pull = AppTestSupport.findViews(root(activity), DpsSwipeRefreshView.class).get(0);
		// Reflection reads SwipeRefreshLayout's private mCircleView and mProgress fields, because
		// they have no public accessor.
		final int circle = ((ShapeDrawable) ((View) swipeRefreshPart(pull, "mCircleView")).getBackground()).getPaint().getColor();
		for (int arrow : ((CircularProgressDrawable) swipeRefreshPart(pull, "mProgress")).getColorSchemeColors()) {
			// Luminance runs from 0 to 1. A gap above 0.5 between each arrow colour and the circle
			// means they contrast strongly.
			assertTrue(Math.abs(Color.luminance(arrow) - Color.luminance(circle)) > 0.5f);
		}

		// The server gets a newer version of "news" (its data file changes), the refresh button
		// finds it and the pill offers it; a tap on the pill loads it.
		final File file = new File("stubs/server-data/sample-publication/view/news.json");
		final byte[] original = Files.readAllBytes(file.toPath());
		try {
			// A trailing newline changes the file's bytes but leaves its JSON content as it was.
			Files.write(file.toPath(), (new String(original, "UTF-8") + "\n").getBytes("UTF-8"));
			final MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh_button);
			assertTrue(refresh.isVisible());
			toolbar.getMenu().performIdentifierAction(R.id.refresh_button, 0);
			AppTestSupport.waitUntil("the update pill", () -> !AppTestSupport.findViews(root(activity), UpdatePill.class).isEmpty());
			// The reference can update once the refresh has found the newer version.
			assertTrue(news.canUpdate());

			AppTestSupport.tap(activity, AppTestSupport.findViews(root(activity), UpdatePill.class).get(0));
			// The update is complete only when all three hold: nothing is left to update, the
			// version differs from the one captured, and the pill is gone.
			AppTestSupport.waitUntil("the newer version of news", () -> !news.canUpdate() && !loaded.equals(news.getCurrent().getVersion())
					&& AppTestSupport.findViews(root(activity), UpdatePill.class).isEmpty());
			AppTestSupport.waitForCards(activity);
			assertNotNull(AppTestSupport.findViewByText(root(activity), "Harbour at dawn"));
		} finally {
			// The original bytes are written back even if an assertion failed, so the file is
			// always restored.
			Files.write(file.toPath(), original);
		}
	}

	@Test
	public void aGridWhoseMarginsTakeTheWholeWidthDropsThemAndShowsItsCards() throws Exception {
		// Two margins of 156dip and a gutter of 8dip fill the 320dip wide screen, which leaves the
		// two columns no room: the grid drops the margins and gutter rather than showing no cards.
		final File file = new File("stubs/server-data/sample-publication/layout/grid.json");
		final byte[] original = Files.readAllBytes(file.toPath());
		try {
			// The replacement only matches this exact key and spacing; if it does not match, the
			// file is left unchanged.
			Files.write(file.toPath(), new String(original, "UTF-8").replace("\"lateralMargin\": \"8dip\"",
					"\"lateralMargin\": \"156dip\"").getBytes("UTF-8"));
			// The app is launched after the edit, so the grid is laid out with the wide margins.
			final CollectionActivity activity = launch();
			// Each card takes half the screen.
			assertEquals(root(activity).getWidth() / 2, AppTestSupport.waitForCards(activity).get(0).getWidth());
		} finally {
			Files.write(file.toPath(), original);
		}
	}

	@Test
	public void searchViewShowsTheMatchingArticlesAndBackLeadsToTheParentCollection() {
		// The controller is kept because search() delivers the search intent through
		// controller.newIntent.
		final ActivityController<? extends Activity> controller = AppTestSupport.launch();
		final CollectionActivity activity = (CollectionActivity) controller.get();
		AppTestSupport.waitForCards(activity);
		final CollectionFragment browse = activity.getFocusCollectionFragment();

		// The query becomes a filtered collection of the one matching article.
		search(controller, "HARBOUR boats");
		// The query differs in case from the title and adds an extra word, yet exactly one card is
		// expected.
		AppTestSupport.waitUntil("the search results", () -> focus(activity).getContentElement() instanceof Collection
				&& ((Collection) focus(activity).getContentElement()).isSearch() && cardTitles(activity).size() == 1);
		assertEquals("[Harbour at dawn]", cardTitles(activity).toString());
		// The results are pushed as a fragment on top of the browse view.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		// The toolbar's title follows the results' collection, titled by the query.
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// String.valueOf turns a null title into "null", so the check fails instead of throwing.
		AppTestSupport.waitUntil("the query in the title", () -> "HARBOUR boats".contentEquals(String.valueOf(toolbar.getTitle())));

		// A result opens its article; back returns to the results, then to the parent collection.
		AppTestSupport.tap(activity, AppTestSupport.findViewByText(root(activity), "Harbour at dawn"));
		waitForFocus(activity, "harbour");
		// The article opened from the results sits on top of them, which makes two back stack
		// entries.
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
		pressBack(activity);
		AppTestSupport.waitUntil("the search results again", () -> cardTitles(activity).equals(java.util.Arrays.asList("Harbour at dawn")));
		pressBack(activity);
		waitForFocus(activity, "news");
		assertSame(browse, activity.getFocusCollectionFragment());

		// No match: the splash screen says so, under the query as the title.
		search(controller, "zebra");
		final String noResults = activity.getString(R.string.no_results_found);
		AppTestSupport.waitUntil("the no-results message", () -> AppTestSupport.findViewByText(root(activity), noResults) != null);
		AppTestSupport.waitUntil("the query in the title", () -> "zebra".contentEquals(String.valueOf(toolbar.getTitle())));
	}

	@Test
	public void searchOnAFreshStartWaitsForThePublication() {
		// Only the server is started, not the app. The activity is created directly with the
		// search intent, so the search must wait for the publication to load.
		AppTestSupport.startServer();
		final Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(MainApplication.getApplication(), CollectionActivity.class)
				.putExtra(SearchManager.QUERY, "HARBOUR boats");
		final CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
		AppTestSupport.waitForCards(activity);
		assertEquals("[Harbour at dawn]", cardTitles(activity).toString());
		assertTrue(((Collection) focus(activity).getContentElement()).isSearch());
	}

	private static CollectionActivity launch() {
		final CollectionActivity activity = (CollectionActivity) AppTestSupport.launch().get();
		// Every test using this helper starts with the first collection's cards on screen.
		AppTestSupport.waitForCards(activity);
		return activity;
	}

	private static Object swipeRefreshPart(SwipeRefreshLayout view, String name) throws ReflectiveOperationException {
		// This throws NoSuchFieldException if the support library has no field with this name.
		final Field field = SwipeRefreshLayout.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	private static CollectionElement focus(CollectionActivity activity) {
		final CollectionFragment fragment = activity.getFocusCollectionFragment();
		// Returns null if there is no focus fragment or no context yet, so pollers can call it
		// before loading finishes.
		final CollectionContext context = fragment != null ? fragment.getCollectionContext() : null;
		return context != null ? context.getCollectionElementInFocus() : null;
	}

	private static void waitForFocus(final CollectionActivity activity, final String name) {
		AppTestSupport.waitUntil("the focus on " + name, () -> {
			final CollectionElement focus = focus(activity);
			final ContentElement content = focus != null ? focus.getContentElement() : null;
			// The focus is matched by the content element's name, and a null focus or null content
			// counts as not yet.
			return content != null && name.equals(content.getName());
		});
		// The HUD follows the focus on the main thread.
		AppTestSupport.idle();
	}

	/** The titles of the image cards on screen. */
	private static List<String> cardTitles(CollectionActivity activity) {
		// A card with no visible text contributes "", so the list always has one entry per card.
		final List<String> titles = new ArrayList<>();
		// Laying out first makes the visible texts reflect the current state.
		AppTestSupport.layout(root(activity));
		for (CardView card : AppTestSupport.findViews(root(activity), CardView.class)) {
			final List<String> texts = AppTestSupport.visibleTexts(card);
			titles.add(texts.isEmpty() ? "" : texts.get(0));
		}
		return titles;
	}

	/**
	 * Opens the drawer with the toolbar's toggle, taps the entry with the given text and waits for
	 * the drawer to close again; frames are drawn meanwhile, which move the drawer.
	 */
	private static void chooseInDrawer(CollectionActivity activity, String entry) {
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// The DrawerLayout is taken as the drawer view's parent.
		final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer).getParent();
		findNavigationButton(toolbar).performClick();
		// draw() always returns true. It is called only to render a frame on every poll, which
		// advances the drawer's movement.
		AppTestSupport.waitUntil("the drawer entry " + entry, () -> draw(activity) && drawerLayout.isDrawerOpen(GravityCompat.START)
				&& AppTestSupport.findViewByText(activity.findViewById(R.id.drawer), entry) != null);
		AppTestSupport.findViewByText(activity.findViewById(R.id.drawer), entry).performClick();
		AppTestSupport.waitUntil("the drawer to close", () -> draw(activity) && !drawerLayout.isDrawerVisible(GravityCompat.START));
	}

	/** The view drawn on top at the point (window coordinates), as a tap there finds it. */
	private static View viewAt(View view, int x, int y) {
		if (view instanceof ViewGroup) {
			// Children are scanned from last to first because later children draw on top. The
			// first visible child containing the point is searched further, so the deepest such
			// view is returned, or the view itself when none contains it.
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				final View child = ((ViewGroup) view).getChildAt(i);
				final Rect rect = new Rect();
				if (child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
					return viewAt(child, x, y);
				}
			}
		}
		return view;
	}

	private static boolean isInside(View view, View ancestor) {
		// The walk includes the view itself and stops at the first parent that is not a View.
		for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
			if (v == ancestor) {
				return true;
			}
		}
		return false;
	}

	/** Draws a frame of the window, as the display would. */
	private static boolean draw(Activity activity) {
		final View root = root(activity);
		AppTestSupport.layout(root);
		// Bitmap.createBitmap throws if the root has zero width or height, so the root must be
		// laid out first.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return true;
	}

	private static View findNavigationButton(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			final View child = toolbar.getChildAt(i);
			// The navigation button is the child whose content description equals the toolbar's
			// navigation description. Without a match, including when either description is null,
			// an AssertionError is thrown.
			if (child.getContentDescription() != null && toolbar.getNavigationContentDescription() != null
					&& child.getContentDescription().toString().contentEquals(toolbar.getNavigationContentDescription())) {
				return child;
			}
		}
		throw new AssertionError("no navigation button");
	}

	/**
	 * Types the query into the toolbar's search view and submits it; the ACTION_SEARCH intent that
	 * starts is delivered to the shown (single top) activity as Android would.
	 */
	private static void search(ActivityController<? extends Activity> controller, String query) {
		final CollectionActivity activity = (CollectionActivity) controller.get();
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		final MenuItem item = toolbar.getMenu().findItem(R.id.search_button);
		assertTrue(item.isVisible());
		// The action view is expanded first so the SearchView exists before the query is set.
		item.expandActionView();
		((SearchView) item.getActionView()).setQuery(query, true);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		// newIntent hands the intent to the running activity rather than starting a new one.
		controller.newIntent(intent);
		AppTestSupport.idle();
	}

	private static View overlayView(CollectionActivity activity, String id) {
		// Views whose overlay data is null are skipped before their id is compared.
		return waitForView(activity, "the overlay " + id, v -> v instanceof IOverlayView && ((IOverlayView) v).getData() != null
				&& id.equals(((IOverlayView) v).getData().id));
	}

	/**
	 * A single-method predicate, so callers can pass lambdas.
	 */
	private interface ViewTest {
		boolean test(View view);
	}

	/** Waits for a view anywhere in the window, shown or not. */
	private static View waitForView(CollectionActivity activity, String what, ViewTest test) {
		// A one-element array lets the lambda hand back the match, since a lambda cannot assign a
		// local variable.
		final View[] found = new View[1];
		AppTestSupport.waitUntil(what, () -> {
			// allViews also visits hidden views, so an overlay counts as found before it is shown.
			for (View view : AppTestSupport.allViews(root(activity), View.class)) {
				if (test.test(view)) {
					found[0] = view;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** A quick horizontal drag across most of the screen: a fling to the next or previous page. */
	private static void swipe(CollectionActivity activity, boolean toNext) {
		final View root = root(activity);
		// Below the middle, clear of the walkway's slideshow, which takes horizontal swipes itself.
		final float y = root.getHeight() * 0.68f;
		final float from = root.getWidth() * (toNext ? 0.8f : 0.2f);
		final float to = root.getWidth() * (toNext ? 0.2f : 0.8f);
		final long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		// Five moves 10 ms apart, then the up at 60 ms. On a 320 px screen the finger travels 192
		// px in steps of 38.4 px, fast enough to count as a fling.
		for (int i = 1; i <= 5; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to, y, 0));
		// Idling several times runs the work the page change posts while it settles.
		for (int i = 0; i < 8; i++) {
			AppTestSupport.idle();
		}
	}

	/** The back key, pressed and released. */
	private static void pressBack(CollectionActivity activity) {
		// Both down and up are dispatched, as a real key press would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppTestSupport.idle();
	}
}
