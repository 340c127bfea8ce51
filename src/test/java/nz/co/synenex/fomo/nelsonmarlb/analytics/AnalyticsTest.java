/*
 * Each test makes the app send analytics, then reads the hits the SDK recorded. It does this
 * through a launch, a search intent, the share service, a video overlay tracker, privacy settings
 * or a referrer broadcast. Hits arrive on the analytics thread, so waitForHit polls
 * Analytics.getHits() until a hit of the wanted type and name, and optionally a context key and
 * value, appears. Where a test must prove that something was not sent, barrier first waits for the
 * analytics thread to catch up. element, loaded, load and find fetch the sample publication and
 * its collections through operations when the launch has not loaded them yet.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VideoOverlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.VideoOverlayViewModel;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.socialshare.SocialShareService;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * The app's trackers hand their events, with the metrics they build, to the analytics SDK (its
 * stand-in records them) on the analytics thread, as the privacy choice allows.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Rule
    public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

    /**
     * The application and its Dagger graph, set in setUp; the tests take the tracker, preferences
     * and share service from the graph.
     */
    private MainApplication _app;
    private ObjectGraph _graph;

    @Before
    public void setUp() {
        // The server is started before every test, ahead of the launches and content loads the
        // tests make.
        AppTestSupport.startServer();
        _app = MainApplication.getApplication();
        _graph = _app.getApplicationGraph();
        // The SDK keeps its privacy status across starts; start each test from its default.
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        // waitForHit and hasHit scan every recorded hit and stop at the first match, so earlier
        // tests' hits must not remain.
        Analytics.clearHits();
    }

    @Test
    public void theStartReportsStartupCollectionArticleAndBannerEvents() throws Exception {
        AppTestSupport.launch();

        // A null key accepts any AppStartup action hit; the value argument is then ignored.
        final Map<String, Object> startup = waitForHit("action", "AppStartup", null, null);
        assertEquals("sample-publication", startup.get("dps.app.pubId"));
        assertEquals(AnalyticsTracker.getTrackingIdentifier(), startup.get("dps.app.visitorId"));

        // State hits can share the name "news" (the next test waits for one with dps.state
        // CollectionView), so the dps.state value picks this one.
        final Map<String, Object> open = waitForHit("state", "news", "dps.state", "CollectionOpen");
        assertEquals("News", open.get("dps.col.title"));
        // Compared as text, so the check holds whatever type the metric value is stored with.
        assertEquals("home", String.valueOf(open.get("dps.col.type")));
        assertEquals("grid", open.get("dps.col.layoutName"));

        final Map<String, Object> article = waitForHit("action", "ArticleImpression", "dps.article.name", "harbour");
        assertEquals("Harbour at dawn", article.get("dps.article.title"));
        assertEquals("free", String.valueOf(article.get("dps.cont.access")));

        final Map<String, Object> banner = waitForHit("action", "BannerImpression", "dps.ban.name", "visit");
        assertEquals("https://example.org/visit-seaside", banner.get("dps.ban.webLinkUrl"));
    }

    @Test
    public void searchAndShareReportTheTermResultsAndChannel() throws Exception {
        final ActivityController<? extends Activity> controller = AppTestSupport.launch();
        // The search is sent only once the collection view has been reported.
        waitForHit("state", "news", "dps.state", "CollectionView");

        // The search reaches the running activity as a new intent; the term is reported exactly as
        // typed, upper case included.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "HARBOUR boats"));
        final Map<String, Object> execution = waitForHit("action", "SearchExecution", "dps.search.term", "HARBOUR boats");
        // The search starts from the collection context's element, the top of the publication.
        assertEquals("home", execution.get("dps.col.name"));
        final Map<String, Object> results = waitForHit("state", "SearchResultsView", "dps.search.term", "HARBOUR boats");
        // assertEquals compares the boxed Integer 1 with the stored value, so the count must be
        // stored as an Integer, not a Long.
        assertEquals(1, results.get("dps.search.resultCount"));

        // The share chooser's answer names the app the article went to.
        final CollectionElement harbour = element("harbour");
        // sendAnalytics turns the chosen component into a channel name and returns it; this
        // component gives "Mail", which the hit then carries.
        assertEquals("Mail", _graph.get(SocialShareService.class)
                .sendAnalytics(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivity"), harbour));
        final Map<String, Object> share = waitForHit("action", "SocialShare", "dps.share.channel", "Mail");
        assertEquals("harbour", share.get("dps.article.name"));
        assertEquals("sample-publication", share.get("dps.app.pubId"));
    }

    @Test
    public void videoOverlayReportsOverlayAndMediaEventsOnce() throws Exception {
        // With no stored choice this opts in, so the overlay's hits reach the SDK without a launch
        // first.
        _graph.get(AnalyticsTracker.class).setPrivacyStatus(null);
        final CollectionElement harbour = element("harbour");
        final VideoOverlay film = new VideoOverlay("push-test-film");
        film.source = "film.mp4";
        // The tracker comes from the view model built for the film inside the harbour article; the
        // cast is needed because getTracker returns a wider type.
        final VideoOverlayTracker tracker = (VideoOverlayTracker) new VideoOverlayViewModel(
                film, (Article) harbour.getContentElement(), harbour).getTracker();

        tracker.trackVideoStop(1000);            // before any start: dropped
        tracker.trackStart(false);
        tracker.trackStart(false);               // already started: one OverlayStart
        tracker.trackVideoStart(90900, 1500);    // open, play at 2 s of 90 s
        tracker.trackVideoStart(90900, 1500);    // already playing: nothing
        tracker.trackVideoPause(50000);          // passes the 25% and 50% milestones, stops
        tracker.trackVideoStop(50000);           // stops again and closes, not complete
        tracker.trackStop();

        // OverlayStop is the last event sent, so it is awaited before all recorded hits are read
        // below.
        final Map<String, Object> stop = waitForHit("action", "OverlayStop", "dps.rich.id", "push-test-film");
        assertEquals("harbour", stop.get("dps.article.name"));
        assertEquals("film.mp4", stop.get("dps.rich.url"));
        final List<String> events = new ArrayList<String>();
        Map<String, Object> close = null;
        // Media hits carry a.media.name and overlay hits carry dps.rich.id; close keeps the
        // context data of the last media hit, which is the close event.
        for (Analytics.Hit hit : Analytics.getHits()) {
            if ("push-test-film".equals(hit.contextData.get("a.media.name"))) {
                events.add(hit.name);
                close = hit.contextData;
            } else if ("push-test-film".equals(hit.contextData.get("dps.rich.id"))) {
                events.add(hit.name + " " + hit.contextData.get("dps.rich.engagement"));
            }
        }
        // Of 90900 ms, the 25% and 50% marks fall near 22.7 s and 45.5 s, both before 50000 ms,
        // giving two milestones. The early stop, the second start and the second play leave no
        // entry, and OverlayStop carries no engagement value.
        assertEquals(List.of("OverlayStart userInitiated", "open", "play", "milestone", "milestone", "stop", "stop", "close", "OverlayStop null"), events);
        // The length comes from the 90900 ms given to trackVideoStart, reported in whole seconds
        // as a double.
        assertEquals(90.0, close.get("a.media.length"));
        assertEquals(false, close.get("a.media.complete"));
    }

    @Test
    public void thePrivacyChoiceDecidesWhatReachesTheSdk() throws Exception {
        final AnalyticsTracker tracker = _graph.get(AnalyticsTracker.class);
        final PreferencesService preferences = _graph.get(PreferencesService.class);

        // A launch without a choice makes the status unknown: hits wait for it.
        tracker.trackApplicationLaunched(_app);
        tracker.trackAction("AppStartup", metrics("push-test", "waited"));
        // Each barrier needs its own mark, because waiting for an identifier already set would
        // return at once.
        barrier(tracker, "1");
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN, Config.getPrivacyStatus());
        assertFalse(hasHit("push-test", "waited"));

        // With no stored choice the start opts in, and the waiting startup goes out with the visitor.
        tracker.setPrivacyStatus(null);
        // After this barrier the opt-in and the release of the held startup hit have been handled.
        barrier(tracker, "2");
        assertEquals(tracker.getDeviceId(), waitForHit("action", "AppStartup", "push-test", "waited").get("dps.app.visitorId"));

        // The user's no is stored and kept by the next start: nothing more is sent.
        preferences.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
        tracker.setPrivacyStatus(false);
        tracker.trackState("CollectionView", "push-test", metrics("push-test", "dropped"));
        tracker.setPrivacyStatus(null);
        tracker.trackAction("ArticleClick", metrics("push-test", "dropped"));
        barrier(tracker, "3");
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
        assertFalse(tracker.isOptedIn());
        assertFalse(hasHit("push-test", "dropped"));
    }

    @Test
    public void anInstallReferrerBroadcastIsRecorded() throws Exception {
        // setPackage limits the broadcast to this app's receivers. The referrer string becomes the
        // hit's name and is also split into its utm_ keys.
        _app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(_app.getPackageName())
                .putExtra("referrer", "utm_source=push-test&utm_campaign=spring"));
        final Map<String, Object> referrer = waitForHit("referrer", "utm_source=push-test&utm_campaign=spring", null, null);
        assertEquals("push-test", referrer.get("utm_source"));
        assertEquals("spring", referrer.get("utm_campaign"));
    }

    /**
     * A mutable one-entry metrics map, used to tag test hits so hasHit and waitForHit can find
     * them.
     */
    private static Map<String, Object> metrics(String key, Object value) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    /**
     * Waits until the analytics thread has handled every event sent before this call.
     */
    private static void barrier(AnalyticsTracker tracker, String mark) {
        // Setting the push identifier goes through the analytics thread. Once Config reports this
        // mark, events queued before it have been handled.
        tracker.setPushIdentifier("push-test-barrier-" + mark);
        AppTestSupport.waitUntil("the analytics thread", () -> ("push-test-barrier-" + mark).equals(Config.getPushIdentifier()));
    }

    private static boolean hasHit(String key, Object value) {
        for (Analytics.Hit hit : Analytics.getHits()) {
            if (value.equals(hit.contextData.get(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The context data of the first recorded hit of that type and name (and key value), waiting
     * for it while the main looper runs.
     */
    private static Map<String, Object> waitForHit(String type, String name, String key, Object value) {
        // The match is passed out through a list because a lambda can only capture effectively
        // final locals.
        final List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        AppTestSupport.waitUntil(type + " " + name, () -> {
            for (Analytics.Hit hit : Analytics.getHits()) {
                // When a key is given, a value must be given too, since value.equals is called on
                // it.
                if (hit.type.equals(type) && hit.name.equals(name) && (key == null || value.equals(hit.contextData.get(key)))) {
                    found.add(hit.contextData);
                    return true;
                }
            }
            return false;
        });
        // The condition adds the match before returning true, so once the wait ends the list holds
        // it.
        return found.get(0);
    }

    /**
     * The element of the given name in the sample publication's news collection, loading what the
     * app has not loaded yet.
     */
    private static CollectionElement element(String name) throws Exception {
        // A shell publication has no content yet; it is refreshed first, and the refresh must
        // complete.
        if (MainApplication.getPublication().getCurrent().isShell()) {
            load(MainApplication.getPublication().getCurrent().refresh());
        }
        final Collection home = (Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
        // The news collection is found among the top-level collection's viewable elements, after
        // the top-level collection is loaded.
        final Collection news = (Collection) find(loaded(home), "news").getContentElement();
        return find(loaded(news), name);
    }

    private static Collection loaded(Collection collection) throws Exception {
        // A null leading chunk is taken to mean the collection's content has not been loaded.
        if (collection.getLeadingChunk() == null) {
            load(collection.refresh());
        }
        return collection;
    }

    private static void load(Operation<?> op) throws Exception {
        op.waitForCompletion();
        // The failure message is the operation's throwable, so a failed load shows its cause.
        assertEquals(String.valueOf(op.getThrowable()), OperationState.COMPLETED, op.getState());
    }

    private static CollectionElement find(Collection collection, String name) {
        for (CollectionElement element : collection.getLeadingChunk().getViewableElements()) {
            if (name.equals(element.getContentElement().getName())) {
                return element;
            }
        }
        // Only the leading chunk's viewable elements are searched; a name outside them fails the
        // test.
        throw new AssertionError(name + " not in " + collection.getName());
    }
}
