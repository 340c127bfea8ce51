package nz.co.synenex.fomo.nelsonmarlb.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.AudioOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.DrawerMenuItemView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IPlayable;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.AudioPlayable;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.BackgroundAudioService;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.CustomVideoView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.FullscreenVideoActivity;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.IOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.MultiStateOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.VideoOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsSystemWebView;
import nz.co.synenex.fomo.nelsonmarlb.webview.IDpsWebViewSetting;
import nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserFragment;

/**
 * The content jobs, as a user reaches them: the launched app's cards open the fixed-layout article
 * "walkway" (two 256x192 raster pages, one overlay of each kind) and the PDF article "report";
 * taps and swipes go through the activity's touch handling. What the screen shows is read from
 * the bitmaps each view on screen draws, named by the file they were read from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContentJobsTest.DecodingIntoBitmap.class)
public class ContentJobsTest {

	/**
	 * Robolectric's decoder ignores {@code inBitmap}, into which the app's bitmap pool decodes; this
	 * one decodes into it, as Android does, keeping the name of the file read.
	 */
	@Implements(BitmapFactory.class)
	public static class DecodingIntoBitmap extends ShadowBitmapFactory {
		/**
		 * Decodes as usual, then copies into inBitmap only when it exists and has exactly the
		 * decoded size; otherwise the plain result is returned, which is also what happens on a
		 * null decode or null options.
		 */
		@Implementation
		protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
			final Bitmap decoded = ShadowBitmapFactory.decodeFile(path, options);
			final Bitmap into = options == null ? null : options.inBitmap;
			if (decoded == null || into == null || into.getWidth() != decoded.getWidth() || into.getHeight() != decoded.getHeight()) {
				return decoded;
			}
			// The description carries the file's name, which DRAWN later reads; without this copy
			// a pooled bitmap would be drawn under the wrong name.
			shadowOf(into).setDescription(shadowOf(decoded).getDescription());
			return into;
		}
	}

	/**
	 * Reads Robolectric's description of drawn bitmaps: group 1 is the file as folder/name, absent
	 * for bitmaps read from no file, groups 2 and 3 the x and y of the drawing, group 4 the height
	 * and group 5 the width, in that order.
	 */
	private static final Pattern DRAWN = Pattern.compile("(?:Bitmap for file:\\S*/([^/\\s]+/[^/\\s]+))? at \\((-?\\d+),(-?\\d+)\\) with height=(\\d+) and width=(\\d+)");

	/** Where the walkway's pages show on the 320x470 screen. */
	private static final Rect WALKWAY_PAGE = new Rect(0, 115, 320, 355);

	@Rule
	public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

	private Activity _activity;
	private final List<MediaPlayer> _players = new ArrayList<MediaPlayer>();

	@After
	public void stopBackgroundAudio() {
		// The graph is null when the app never started; otherwise the background sound is cleared
		// so it does not play on into the next test.
		if (MainApplication.getApplication().getApplicationGraph() != null) {
			mediaManager().setBackgroundAudioPlayable(null);
		}
	}

	@Test
	public void aFixedLayoutArticleShowsItsPagesAndOverlays() {
		// The page fills the 320 pixel width, mid-screen; each overlay sits at its place on it.
		final Rect page = screenRect(openWalkway());
		assertEquals(WALKWAY_PAGE, page);
		assertShows("pages/page1.png", page);
		assertShows("img/photo.png", onPage(page, 8, 8, 64, 48));
		assertShows("img/link-up.png", onPage(page, 80, 8, 32, 24));
		assertShows("img/play.png", onPage(page, 120, 8, 32, 24));
		assertShows("img/gallery1.png", onPage(page, 8, 64, 64, 48));
		assertShows("img/dot-selected.png", onPage(page, 28, 116, 8, 8));
		assertShows("img/turn1.png", onPage(page, 80, 64, 32, 24));
		assertShows("img/wide.png", onPage(page, 120 - 16, 64, 96, 24));
		assertShows("img/long-text.png", onPage(page, 176, 64, 32, 72));

		// A swipe up moves to the second page, whose overlays sit on it.
		swipeUp();
		assertEquals(page, screenRect(pageShown()));
		assertShows("pages/page2.png", page);
		// Page 2 starts at y 192 in the article's units, so an overlay at y 200 sits 8 units below
		// its top.
		assertShows("img/audio-play.png", onPage(page, 176, 200 - 192, 32, 24));
		// The film is checked by its view's bounds, not by a drawn bitmap.
		assertEquals(onPage(page, 8, 200 - 192, 160, 90), screenRect(overlay("film").getView()));
		// The web view overlay starts itself: it shows, its page loaded (web views have no size
		// under Robolectric).
		AppTestSupport.waitUntil("the web overlay with its page", () -> {
			for (DpsSystemWebView web : AppTestSupport.allViews(_activity.getWindow().getDecorView(), DpsSystemWebView.class)) {
				if (web.getWebViewType() == IDpsWebViewSetting.WebViewType.OVERLAY && web.isShown()
						&& String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/web/map.html")) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void aPdfArticleShowsItsPage() {
		_activity = AppTestSupport.launch().get();
		AppTestSupport.waitForCards(_activity);
		drawerItem("Features").performClick();
		openCard("Council annual report");

		// The 612x792 page fits the screen's height, as the renderer read it from the file.
		final CrossfadeView tile = pageShown();
		final Rect page = screenRect(tile);
		// 320 / 612 is about 0.523, and 792 times that is about 414 pixels high, which is 442 -
		// 28.
		assertEquals(new Rect(0, 28, 320, 442), page);
		// The page is a rendered bitmap read from no file, hence the empty name.
		assertShows("", page);
		final Article report = (Article) ((CollectionActivity) _activity).getFocusCollectionFragment().getCollectionContext()
				.getCollectionElementInFocus().getContentElement();
		final PdfAsset pdf = (PdfAsset) report.getTiles().get(0).content;
		assertEquals(1, pdf.hyperLinks.length);
		assertEquals(new android.graphics.RectF(72, 132, 320, 152), pdf.hyperLinks[0].rect);
	}

	@Test
	public void aButtonRunsItsActions() throws Exception {
		final Rect page = screenRect(openWalkway());
		assertShows("img/play.png", onPage(page, 120, 8, 32, 24));

		// The slideshow's second dot goes to the second image; the button, matching the
		// slideshow's state, shows its selected image.
		AppTestSupport.tap(_activity, overlay("gallery.button1").getView());
		assertShows("img/gallery2.png", onPage(page, 8, 64, 64, 48));
		assertShows("img/play-selected.png", onPage(page, 120, 8, 32, 24));

		// The button plays the film (once the second page holds it), sleeps half a second, then
		// opens a link in the app.
		AppTestSupport.waitUntil("the film on the second page",
				() -> !AppTestSupport.allViews(_activity.getWindow().getDecorView(), VideoOverlayView.class).isEmpty());
		// The time is taken before the tap; the button's half-second sleep means the browser shows
		// at least 500 ms after it.
		final long tapped = System.currentTimeMillis();
		AppTestSupport.tap(_activity, overlay("play").getView());
		AppTestSupport.waitUntil("the film playing", () -> mediaManager().getFocusContent() instanceof IOverlayView
				&& "film".equals(((IOverlayView) mediaManager().getFocusContent()).getData().id));
		AppTestSupport.waitUntil("the in-app browser", () -> _activity.getFragmentManager().findFragmentByTag("InAppBrowserFragment") != null);
		assertTrue(System.currentTimeMillis() - tapped >= 500);
		final InAppBrowserFragment browser = (InAppBrowserFragment) _activity.getFragmentManager().findFragmentByTag("InAppBrowserFragment");
		assertEquals(Uri.parse("https://example.org/walkway/film"), browser.getArguments().getParcelable("uri"));
		browser.dismiss();
		AppTestSupport.idle();

		// The hyperlink asks first, then opens the device's browser.
		final Uri site = Uri.parse("https://example.org/walkway");
		installBrowser(site);
		// Drains activities started earlier, so the next one read is the one the hyperlink starts.
		while (shadowOf(MainApplication.getApplication()).getNextStartedActivity() != null) {
		}
		AppTestSupport.tap(_activity, overlay("site").getView());
		AppTestSupport.waitUntil("the hyperlink's question",
				() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		final Intent view = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(site, view.getData());
	}

	@Test
	public void aSlideshowAdvances() {
		// It starts itself a second after the article shows and moves on every two seconds, its
		// second dot marking the second image.
		_activity = AppTestSupport.launch().get();
		openCard("The coastal walkway");
		// Its states are followed from the moment its view exists: on a slow run the page may show
		// only after the slideshow has gone round.
		final List<Object> states = new ArrayList<Object>();
		final MultiStateOverlayView[] gallery = new MultiStateOverlayView[1];
		AppTestSupport.waitUntil("the slideshow", () -> {
			for (MultiStateOverlayView view : AppTestSupport.allViews(_activity.getWindow().getDecorView(), MultiStateOverlayView.class)) {
				if ("gallery".equals(view.getData().id)) {
					gallery[0] = view;
				}
			}
			return gallery[0] != null;
		});
		// Every state change is recorded from the moment the view is found, so a state passed
		// before the page showed is not missed.
		gallery[0].getPropertyChangeSignal().add(change -> states.add(change.value));
		AppTestSupport.waitUntil("the slideshow's second state", () -> states.contains("g2"));
		assertShows("img/gallery2.png", onPage(WALKWAY_PAGE, 8, 64, 64, 48));
		assertShows("img/dot-selected.png", onPage(WALKWAY_PAGE, 44, 116, 8, 8));
		// Its two loops end back on the first image.
		assertShows("img/gallery1.png", onPage(WALKWAY_PAGE, 8, 64, 64, 48));
	}

	@Test
	public void aVideoPlaysInlineAndFullScreen() {
		openWalkway();
		swipeUp();
		pageShown();
		final IOverlayView film = overlay("film");
		final CustomVideoView video = (CustomVideoView) film.getView().findViewById(R.id.videoView);

		AppTestSupport.tap(_activity, film.getView());
		// Robolectric's VideoView never reports itself prepared, so the test calls its prepared
		// listener.
		prepared(video);
		assertEquals(CustomVideoView.State.PLAYING, video.getState());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertSame(film, mediaManager().getFocusContent());

		// Its controls' full screen button hands it, playing, to the full screen player.
		AppTestSupport.tap(_activity, film.getView().findViewById(R.id.buttonFullscreen));
		assertEquals(CustomVideoView.State.PAUSED, video.getState());
		final Intent intent = shadowOf(_activity).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
		final ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
		final CustomVideoView big = (CustomVideoView) fullscreen.get().findViewById(R.id.videoView);
		prepared(big);
		assertEquals(CustomVideoView.State.PLAYING, big.getState());
		assertEquals("https://example.org/walkway/film.mp4", shadowOf(big).getVideoURIString());

		// Leaving full screen hands it back to the page, which plays on.
		fullscreen.get().findViewById(R.id.buttonFullscreen).performClick();
		assertTrue(fullscreen.get().isFinishing());
		// Finishing alone does not tear an activity down under Robolectric; running it to destroy
		// lets the hand back to the page take place.
		fullscreen.pause().stop().destroy();
		AppTestSupport.idle();
		assertEquals(CustomVideoView.State.PLAYING, video.getState());
	}

	@Test
	public void audioPlaysAndGoesOnInTheBackgroundAudioService() {
		openWalkway();
		swipeUp();
		pageShown();
		final IOverlayView chime = overlay("chime");
		// ShadowMediaPlayer needs media info for each data source it is given: a duration of 4000
		// ms, ready after 10 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainApplication.getAppContext(), ((AudioOverlay) chime.getData()).uri),
				new ShadowMediaPlayer.MediaInfo(4000, 10));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(player));

		AppTestSupport.tap(_activity, chime.getView());
		AppTestSupport.waitUntil("the sound playing", () -> !_players.isEmpty() && shadowOf(_players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
		final AudioPlayable sound = mediaManager().getBackgroundAudioPlayable();
		assertEquals(IPlayable.PlayState.PLAYING, sound.getPlayDelegate().getPlayState());

		// The sound's notification comes from the background audio service, in the foreground.
		final Intent update = lastStartedService();
		assertEquals(BackgroundAudioService.class.getName(), update.getComponent().getClassName());
		// Robolectric records started services but does not run them, so the service is built by
		// hand with the last intent, as start 1.
		final ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, update).create().startCommand(0, 1);
		final Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(notification);

		// Leaving the article, it plays on.
		_activity.onBackPressed();
		AppTestSupport.waitForCards(_activity);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(_players.get(0)).getState());

		// The notification's buttons pause it and stop it.
		notification.contentView.apply(MainApplication.getAppContext(), null).findViewById(R.id.audioNotificationTogglePlay).performClick();
		// The button's click leaves another start intent; delivering it as start 2, and the stop's
		// as start 3, is what runs its action.
		service.withIntent(lastStartedService()).startCommand(0, 2);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(_players.get(0)).getState());
		final Notification paused = shadowOf(notificationManager()).getAllNotifications().get(0);
		// Once paused, the notification is no longer ongoing.
		assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
		paused.contentView.apply(MainApplication.getAppContext(), null).findViewById(R.id.audioNotificationStop).performClick();
		service.withIntent(lastStartedService()).startCommand(0, 3);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(mediaManager().getBackgroundAudioPlayable());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(_players.get(0)).getState());
	}

	// region helpers

	private static Intent lastStartedService() {
		Intent last = null;
		// Drains every recorded start and keeps the last; null when there was none.
		for (Intent next; (next = shadowOf(MainApplication.getApplication()).getNextStartedService()) != null; ) {
			last = next;
		}
		return last;
	}

	private static android.app.NotificationManager notificationManager() {
		return (android.app.NotificationManager) MainApplication.getAppContext().getSystemService(Service.NOTIFICATION_SERVICE);
	}

	private static MediaPlaybackManager mediaManager() {
		return MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
	}

	/** Launches the app and opens "walkway" from its card; its first page. */
	private CrossfadeView openWalkway() {
		_activity = AppTestSupport.launch().get();
		openCard("The coastal walkway");
		return pageShown();
	}

	private void openCard(final String title) {
		AppTestSupport.waitUntil("the card " + title, () -> AppTestSupport.findViewByText(_activity.getWindow().getDecorView(), title) != null);
		AppTestSupport.waitForCards(_activity);
		View card = AppTestSupport.findViewByText(_activity.getWindow().getDecorView(), title);
		// Climbs from the title's view to its card, so the tap reaches the card.
		while (!(card instanceof CardView)) {
			card = (View) card.getParent();
		}
		AppTestSupport.tap(_activity, card);
	}

	private DrawerMenuItemView drawerItem(String text) {
		for (DrawerMenuItemView item : AppTestSupport.allViews(_activity.getWindow().getDecorView(), DrawerMenuItemView.class)) {
			if (text.contentEquals(item.getText())) {
				return item;
			}
		}
		throw new AssertionError("no drawer item " + text);
	}

	/** The tile content wholly on screen, once it shows its page. */
	private CrossfadeView pageShown() {
		final CrossfadeView[] page = new CrossfadeView[1];
		AppTestSupport.waitUntil("a page on screen", () -> {
			final View root = _activity.getWindow().getDecorView();
			AppTestSupport.layout(root);
			for (CrossfadeView tile : AppTestSupport.findViews(root, CrossfadeView.class)) {
				final Rect rect = screenRect(tile);
				// Only a tile wholly on screen and fully ready counts; one partly off screen or
				// still loading is skipped.
				if (rect.top >= 0 && rect.bottom <= root.getHeight() && tile.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) {
					page[0] = tile;
					return true;
				}
			}
			return false;
		});
		return page[0];
	}

	/** The view of the overlay with that id in the article on screen. */
	private IOverlayView overlay(String id) {
		for (View view : AppTestSupport.findViews(_activity.getWindow().getDecorView(), View.class)) {
			if (view instanceof IOverlayView && id.equals(((IOverlayView) view).getData().id)) {
				return (IOverlayView) view;
			}
		}
		throw new AssertionError("no overlay " + id + " on screen");
	}

	private static Rect screenRect(View view) {
		final int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/** The screen rectangle of a rectangle of the 256x192 page shown, given in the article's units. */
	private static Rect onPage(Rect page, int x, int y, int width, int height) {
		final float scale = page.width() / 256f;
		// Each edge is rounded on its own. onPage(WALKWAY_PAGE, 8, 8, 64, 48) gives (10, 125, 90,
		// 185).
		return new Rect(Math.round(page.left + x * scale), Math.round(page.top + y * scale),
				Math.round(page.left + (x + width) * scale), Math.round(page.top + (y + height) * scale));
	}

	/**
	 * Where the screen shows the image of that file (folder/name; "" for a bitmap read from no
	 * file): each view on screen draws itself (onDraw) on a canvas that records the bitmaps drawn.
	 */
	private List<Rect> imageOnScreen(String file) {
		final List<Rect> shown = new ArrayList<Rect>();
		final View root = _activity.getWindow().getDecorView();
		AppTestSupport.layout(root);
		for (View view : AppTestSupport.findViews(root, View.class)) {
			// Views that draw nothing visible are skipped; an empty one would also make
			// createBitmap throw.
			if (view.getAlpha() == 0f || view.getWidth() == 0 || view.getHeight() == 0) {
				continue;
			}
			final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			try {
				// Only onDraw runs, not draw, so each view records just its own drawing and no
				// child's bitmap is also counted at its parent.
				final Method onDraw = View.class.getDeclaredMethod("onDraw", Canvas.class);
				onDraw.setAccessible(true);
				onDraw.invoke(view, new Canvas(bitmap));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			final Matcher drawn = DRAWN.matcher(shadowOf(bitmap).getDescription());
			while (drawn.find()) {
				if (file.equals(drawn.group(1) == null ? "" : drawn.group(1))) {
					final Rect rect = screenRect(view);
					// The drawn offsets are relative to the view, so they are added to its screen
					// position; width is group 5 and height group 4.
					final int left = rect.left + Integer.parseInt(drawn.group(2));
					final int top = rect.top + Integer.parseInt(drawn.group(3));
					shown.add(new Rect(left, top, left + Integer.parseInt(drawn.group(5)), top + Integer.parseInt(drawn.group(4))));
				}
			}
		}
		return shown;
	}

	/** Waits until the screen shows the image of that file at that place. */
	private void assertShows(final String file, final Rect where) {
		// Holds the last attempt's list for the failure message.
		final Object[] shown = new Object[1];
		try {
			AppTestSupport.waitUntil("the screen showing " + file, () -> ((List<?>) (shown[0] = imageOnScreen(file))).contains(where));
		} catch (AssertionError e) {
			throw new AssertionError(file + " shows at " + shown[0] + ", not at " + where, e);
		}
	}

	/** A finger's swipe up the whole screen. */
	private void swipeUp() {
		final int height = _activity.getWindow().getDecorView().getHeight();
		final long down = SystemClock.uptimeMillis();
		// A slow drag from 10 pixels above the bottom to 10 below the top in ten moves 100 ms
		// apart; on a 470 pixel screen each step is 45 pixels.
		_activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, height - 10, 0));
		for (int i = 1; i <= 10; i++) {
			_activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, 160, height - 10 - (height - 20) * i / 10f, 0));
		}
		_activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 160, 10, 0));
		for (int i = 0; i < 20; i++) {
			AppTestSupport.idle();
		}
	}

	/** The platform's player reports the video ready, as a device's would. */
	private static void prepared(CustomVideoView video) {
		shadowOf(video).getOnPreparedListener().onPrepared(null);
	}

	private void installBrowser(Uri uri) throws Exception {
		final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		// Only the scheme is matched, with the default and browsable categories, so any VIEW
		// intent with that scheme resolves to this activity.
		filter.addDataScheme(uri.getScheme());
		shadowOf(_activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(_activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
	}

	// endregion
}
