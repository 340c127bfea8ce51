package nz.co.synenex.fomo.nelsonmarlb.operation;

import static nz.co.synenex.fomo.nelsonmarlb.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.Toolbar;

import dagger.ObjectGraph;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinNotificationService;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinView;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

/**
 * Pinning the sample's "news" collection (three articles, a dynamic banner) from the stand-in
 * server through the app's PinManager, its progress in PinNotificationService's notification,
 * unpinning it, purging content on a full disk, and the pin button of the browse page; pinning
 * "features", whose article "premium" is locked, signed out and as rita, who is entitled to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PinAndPurgeTest {

	/**
	 * These must equal the ids PinNotificationService posts under, or the lookups below find
	 * nothing.
	 */
	private static final int PIN_NOTIFICATION_ID = 111;
	private static final int SWIPEABLE_NOTIFICATION_ID = 112;

	private ObjectGraph _graph;
	private PinManager _pinManager;
	private PurgeManager _purgeManager;
	private CollectionElement _newsElement;
	private FilteredCollection _news;

	@Rule
	public AppTestSupport.Reset reset = new AppTestSupport.Reset();

	@Before
	public void setUp() throws Exception {
		// The server is started first, since every load below refreshes from the delivery service.
		AppTestSupport.startServer();
		_graph = MainApplication.getApplication().getApplicationGraph();
		_pinManager = _graph.get(PinManager.class);
		_purgeManager = _graph.get(PurgeManager.class);
		// No free space at all: any purge goes through every candidate.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
	}

	/**
	 * The home page's "news" element, as the browse view reads it from the delivery service.
	 */
	private void loadNews() throws Exception {
		_newsElement = load("news");
		_news = (FilteredCollection) _newsElement.getContentElement();
	}

	/**
	 * The home page's element of that name, its pinnable collection read from the delivery service.
	 */
	private static CollectionElement load(String name) throws Exception {
		// The publication, then home, then the collection are each refreshed and awaited in that
		// order, because each one's links come from the one before.
		MainApplication.getPublication().getCurrent().refresh().waitForCompletion();
		Collection home = (Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
		home.refresh().waitForCompletion();
		CollectionElement found = null;
		// The last match wins. A missing name leaves found null, and the cast below then throws.
		for (CollectionElement element : elements(home)) {
			if (name.equals(element.getContentElement().getName())) {
				found = element;
			}
		}
		FilteredCollection collection = (FilteredCollection) found.getContentElement();
		collection.refresh().waitForCompletion();
		assertTrue(collection.isPinnable());
		return found;
	}

	private static List<CollectionElement> elements(Collection collection) {
		List<CollectionElement> elements = new ArrayList<CollectionElement>();
		for (ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {
			elements.addAll(chunk.getElementsClone());
		}
		return elements;
	}

	private <T> T content(String name, Class<T> type) {
		for (CollectionElement element : elements(_news)) {
			ContentElement<?> content = element.getContentElement();
			if (name.equals(content.getName())) {
				return type.cast(content);
			}
		}
		throw new AssertionError(name + " is not in " + _news.getName());
	}

	private static boolean hasFiles(File root) {
		// Returns false for a null root, for a missing folder (list() returns null) and for an
		// empty one.
		String[] files = root == null ? null : root.list();
		return files != null && files.length > 0;
	}

	private void pinNews() throws Exception {
		_pinManager.pinCollection(_newsElement, _news, false);
		PinCollectionOperationList pin = _pinManager.getPinOperation(_news);
		pin.waitForCompletion();
		// The throwable is the message, so a failed pin shows its cause.
		assertEquals(String.valueOf(pin.getThrowable()), OperationState.COMPLETED, pin.getState());
	}

	private void setLastAccessedTime(DynamicContent content, long time) throws Exception {
		// The accessed time changes only through a state-changing operation holding the entity's
		// key, so it goes through the factory.
		Operation<?> operation = _graph.get(OperationFactory.class).createUpdateAccessedTimeOperation(content, time);
		operation.start();
		operation.waitForCompletion();
	}

	@Test
	public void pinDownloadsTheCollectionWithProgressAndUnpinReleasesIt() throws Exception {
		loadNews();
		// While the reader downloads, the application download manager holds pins back: the pin
		// waits paused, its ongoing notification already up.
		_pinManager.pauseDownloads();
		// Downloads are paused before the pin is made, so its PAUSED state can be seen and the
		// service finds it.
		_pinManager.pinCollection(_newsElement, _news, false);
		final PinCollectionOperationList pin = _pinManager.getPinOperation(_news);
		assertEquals(OperationState.PAUSED, pin.getState());
		// The service is created after the pin exists, so its first foreground notification
		// already has the collection's title.
		final PinNotificationService service = Robolectric.buildService(PinNotificationService.class).create().get();
		Notification ongoing = shadowOf(service).getLastForegroundNotification();
		assertEquals(_news.getTitle(), ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

		// PinManager asks the service to follow each progress step; the test hands it the request
		// on the spot and reads the notification back.
		final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
		Signal.Handler<Operation<OperationProgress>> showProgress = operation -> {
			// Keeps each command and the notification read that follows it together.
			synchronized (shown) {
				service.onStartCommand(new Intent("dps.action.UPDATE_PIN_PROGRESS"), 0, 0);
				Notification notification = shadowOf(notificationManager).getNotification(PIN_NOTIFICATION_ID);
				shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			}
		};
		pin.getProgressSignal().add(showProgress);
		// Resumed only after the handler is added, so the first step ("0/3") is not missed.
		_pinManager.resumeDownloads();
		pin.waitForCompletion();
		// Signals hold their handlers weakly: this one is kept until here.
		pin.getProgressSignal().remove(showProgress);

		assertEquals(String.valueOf(pin.getThrowable()), OperationState.COMPLETED, pin.getState());
		assertTrue(_news.isPinStateSet(FilteredCollection.PinState.PINNED));
		// Counted in articles: none done, then some of the three (the last count may come after
		// the pin has moved on).
		assertTrue("article progress: " + shown, shown.contains("0/3") && (shown.contains("1/3") || shown.contains("2/3")));
		for (String name : new String[] { "harbour", "walkway", "report" }) {
			Article article = content(name, Article.class);
			assertTrue(name, article.isInstalled() && hasFiles(article.getRoot()));
		}
		assertTrue(content("weather", DynamicBanner.class).isInstalled());
		assertTrue(_news.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE) && hasFiles(_news.getRoot()));
		// Stored: the pinned version is read back from the database.
		assertEquals(1, _pinManager.getCollectionVersionsThatCanBeUnpinned(_news.getEntityId()).size());

		// The ended pin takes the ongoing notification down and leaves one the user can swipe away.
		service.onStartCommand(new Intent("dps.action.UPDATE_PIN_DISPLAY"), 0, 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
		NotificationManager appNotifications = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The swipeable notification is tagged with the collection's id.
		Notification complete = shadowOf(appNotifications).getNotification(_news.getId(), SWIPEABLE_NOTIFICATION_ID);
		assertNotNull(complete);
		assertEquals("Download complete", complete.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Unpinning, as the pin dialog does, clears the pin state everywhere and that notification.
		_pinManager.unpinAllCollectionVersions(_news, true);
		// Unpinning runs in the background, so this waits for both the pin state and the end of
		// every operation on the collection.
		waitUntil("unpinned", () -> _news.isPinStateSet(FilteredCollection.PinState.NONE) && _news.getCurrentOperations().isEmpty());
		assertTrue(_pinManager.getCollectionVersionsThatCanBeUnpinned(_news.getEntityId()).isEmpty());
		assertNull(shadowOf(appNotifications).getNotification(_news.getId(), SWIPEABLE_NOTIFICATION_ID));
	}

	@Test
	public void thePinButtonOfTheBrowsePagePinsItsCollection() throws Exception {
		CollectionActivity activity = (CollectionActivity) AppTestSupport.launch().get();
		AppTestSupport.waitForCards(activity);
		List<PinView> buttons = AppTestSupport.findViews(activity.getWindow().getDecorView(), PinView.class);
		// The page has exactly one pin button.
		assertEquals(1, buttons.size());
		final PinView button = buttons.get(0);
		assertEquals("Download for offline reading", button.getContentDescription().toString());
		FilteredCollection shown = (FilteredCollection) activity.getFocusCollectionFragment().getCollectionContext()
				.getCollectionElementInFocus().getContentElement();

		button.performClick();
		PinCollectionOperationList pin = _pinManager.getPinOperation(shown);
		assertNotNull("the button pins the collection of the browse page shown", pin);
		pin.waitForCompletion();
		assertTrue(((FilteredCollection) pin.getCollection()).isPinStateSet(FilteredCollection.PinState.PINNED));
		// The description changes after the pin completes, so it is polled.
		waitUntil("the button shows the collection downloaded", () -> "Downloaded".contentEquals(button.getContentDescription()));
	}

	@Test
	public void aPinThatFailsShowsPausedOnItsButtonAtOnce() throws Exception {
		CollectionActivity activity = (CollectionActivity) AppTestSupport.launch().get();
		AppTestSupport.drawerRow(activity, "Features").performClick();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		waitUntil("the browse page of features", () -> "Features".contentEquals(toolbar.getTitle()));
		FilteredCollection shown = (FilteredCollection) activity.getFocusCollectionFragment().getCollectionContext()
				.getCollectionElementInFocus().getContentElement();
		PinView button = AppTestSupport.findViews(activity.getWindow().getDecorView(), PinView.class).get(0);

		// Signed out, the locked article is refused: the pin fails and stays in progress, to be
		// tried again, and the button says so without the collection being left.
		button.performClick();
		PinCollectionOperationList pin = _pinManager.getPinOperation(shown);
		waitUntil("the pin to end", pin::isDone);
		assertEquals(OperationState.FAILED, pin.getState());
		assertTrue(shown.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS));
		waitUntil("the button shows the pin paused", () -> "Download paused".contentEquals(button.getContentDescription()));
	}

	@Test
	public void anEntitledUsersPinDownloadsTheLockedArticleUnopened() throws Exception {
		// Sign-in comes before the load, so the pin's downloads use the entitled session.
		assertTrue(_graph.get(EntitlementService.class).authenticate("rita", "harbour-lights", null));
		CollectionElement element = load("features");
		FilteredCollection features = (FilteredCollection) element.getContentElement();
		// The pin waits paused while its ongoing notification comes up.
		_pinManager.pauseDownloads();
		_pinManager.pinCollection(element, features, false);
		PinCollectionOperationList pin = _pinManager.getPinOperation(features);
		ServiceController<PinNotificationService> service = Robolectric.buildService(PinNotificationService.class).create();
		// The requests to the service until the pin's work is done; none may come after it, as a
		// service started then, with nothing to show, would post an untitled notification.
		List<Intent> requests = new ArrayList<Intent>();
		// An array, so the lambda can write the count.
		int[] untilDone = new int[1];
		Signal.Handler<Operation<OperationProgress>> onDone = operation -> untilDone[0] = takeServiceRequests(requests);
		pin.getWorkDoneSignal().add(onDone);
		_pinManager.resumeDownloads();
		pin.waitForCompletion();
		pin.getWorkDoneSignal().remove(onDone);
		assertEquals(String.valueOf(pin.getThrowable()), OperationState.COMPLETED, pin.getState());
		// The count is the same now as at work-done, so no request came after it.
		assertEquals(untilDone[0], takeServiceRequests(requests));
		// The last one takes the ongoing notification down; every notification left has a title.
		service.get().onStartCommand(requests.get(untilDone[0] - 1), 0, 0);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// The service is destroyed before the notifications are read, so only what it left behind
		// is checked.
		service.destroy();
		NotificationManager notifications = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			assertNotNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		}

		assertTrue(features.isPinStateSet(FilteredCollection.PinState.PINNED));
		for (CollectionElement featured : elements(features)) {
			if (featured.getContentElement() instanceof Article) {
				Article article = (Article) featured.getContentElement();
				assertTrue(article.getName(), article.isInstalled() && hasFiles(article.getRoot()));
			}
		}
	}

	/**
	 * Adds the requests sent to PinNotificationService since the last call to the list; its size.
	 */
	private static int takeServiceRequests(List<Intent> requests) {
		Intent intent;
		// getNextStartedService removes each intent it returns, so a later call sees only newer
		// requests.
		while ((intent = shadowOf(MainApplication.getApplication()).getNextStartedService()) != null) {
			// Requests to other services are skipped.
			if (PinNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
				requests.add(intent);
			}
		}
		return requests.size();
	}

	@Test
	public void aFullDiskPurgesWhatIsNeitherPinnedNorOpen() throws Exception {
		loadNews();
		pinNews();
		final Article harbour = content("harbour", Article.class);
		final Article walkway = content("walkway", Article.class);
		final Article report = content("report", Article.class);
		final DynamicBanner weather = content("weather", DynamicBanner.class);
		List<DynamicContentSharedResource> styles = harbour.getSharedResources();
		assertEquals(1, styles.size());
		final SharedResource sharedResource = styles.get(0).getSharedResource().getCurrent();
		assertTrue(hasFiles(sharedResource.getRoot()));

		// The pin keeps the articles, their shared resource and the browse page; the collection's
		// dynamic banner, which the pin does not hold, is purged. Read last, it goes last.
		setLastAccessedTime(weather, System.currentTimeMillis());
		waitUntil("the banner is purged", () -> {
			// The purge is started on each poll, as one run may end before it reaches the banner.
			_purgeManager.onDiskFullFailure();
			return !weather.getRoot().exists();
		});
		assertFalse(weather.isInstalled());
		for (DynamicContent article : new DynamicContent[] { harbour, walkway, report }) {
			assertTrue(article.getName(), article.isInstalled() && hasFiles(article.getRoot()));
		}
		assertTrue("the shared resource of a pinned article stays", hasFiles(sharedResource.getRoot()));
		assertTrue(hasFiles(_news.getRoot()));

		// Unpinned, all of it goes but the article open in the reader, read longest ago and so
		// passed over first. It is opened before the unpin, as a purge still running from above
		// takes what is neither pinned nor open.
		Object reader = new Object();
		_purgeManager.registerPurgeBlocker(harbour, reader, false);
		setLastAccessedTime(harbour, 1);
		// The unpin is awaited, so the pin no longer holds anything when the purges below run.
		_pinManager.unpinCollection(_news).waitForCompletion();
		waitUntil("unpinned content is purged", () -> {
			_purgeManager.onDiskFullFailure();
			return !walkway.getRoot().exists() && !report.getRoot().exists() && !_news.getRoot().exists();
		});
		assertFalse(walkway.isInstalled() || report.isInstalled());
		assertFalse(_news.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE));
		assertTrue(harbour.isInstalled() && hasFiles(harbour.getRoot()));
	}
}
