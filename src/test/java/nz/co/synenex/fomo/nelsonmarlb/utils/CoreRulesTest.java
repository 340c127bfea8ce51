/*
 * Robolectric tests that take core services from the running application's Dagger ObjectGraph and
 * pin down the behaviour the rest of the app relies on. They cover manifest version parsing, href
 * building from URI templates, content-type and Date header checks, URI resolution and
 * file-provider sharing, preference round trips, settings values, user-facing error messages and
 * priority scheduling. Some tests set the app-wide publication through
 * MainApplication.setPublication, so it is cleared after every test. Small helpers build XML
 * streams, publication descriptors with link templates and minimal OkHttp responses for the
 * assertions.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleReaderException;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.DynamicContentManifestXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementException;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.Marketplace;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentManifestDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.PublicationDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.ModelObjectException;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.PrioritizedTaskScheduler;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The rules of the app-wide core classes that downloads, settings, push and search rest on, reached
 * through the app's graph.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * JUnit 4 creates a fresh test instance for each test method, so these lookups run again for
     * every test.
     */
    private final MainApplication _app = MainApplication.getApplication();
    private final ObjectGraph _graph = _app.getApplicationGraph();

    @After
    public void forgetPublication() {
        // Keeps one test's current publication from leaking into the next, since the href builders
        // read it.
        MainApplication.setPublication(null);
    }

    @Test
    public void manifestFormatVersionsCompareNumerically() throws Exception {
        final DynamicContentManifestXmlReader reader = _graph.get(DynamicContentManifestXmlReader.class);

        // "1.0" is the minimum "1.0.0"; an unreadable targetViewer falls back to 1.0.0.
        final DynamicContentManifestDescriptor manifest = reader.readManifestXml(
                xml("<manifest version=\"1.0\" targetViewer=\"3.x\"><resources><resource href=\"a.png\" length=\"3\"/></resources></manifest>"));
        assertEquals(Version.fromString("1.0.0"), manifest.formatVersion);
        // The unreadable "3.x" target gives the fallback, which equals "1" because missing
        // trailing parts count as zero.
        assertEquals(Version.fromString("1"), manifest.targetViewerVersion);
        // The length attribute is parsed into the resource entry keyed by its href.
        assertEquals(3, manifest.resources.get("a.png").length);

        // Older or unreadable format versions refuse the manifest.
        assertThrows(ArticleReaderException.class, () -> reader.readManifestXml(xml("<manifest version=\"0.9.9\"/>")));
        // Unlike targetViewer, an unreadable format version throws instead of falling back.
        assertThrows(ArticleReaderException.class, () -> reader.readManifestXml(xml("<manifest version=\"1.x\"/>")));
        // "2.10" keeps its second part as ten, so it is not read as "2.1".
        assertEquals(Version.fromString("2.10"), reader.readManifestXml(xml("<manifest version=\"2.10\"/>")).formatVersion);
        // Parts compare as numbers, 10 > 9, where string order would put "1.10" before "1.9".
        assertTrue(Version.fromString("1.10").compareTo(Version.fromString("1.9")) > 0);
        // hashCode must agree with equals, which ignores trailing zero parts, so "2.1" and "2.1.0"
        // hash alike.
        assertEquals(Version.fromString("2.1").hashCode(), Version.fromString("2.1.0").hashCode());
    }

    @Test
    public void entityHrefsExpandThePublicationsLinkTemplates() {
        final HttpUtils httpUtils = _graph.get(HttpUtils.class);

        final EntityFactory entityFactory = _graph.get(EntityFactory.class);
        final PublicationDescriptor desc = publication("linked");
        link(desc, "getEntity", "/v2/publication/{publicationId}/{entityType}/{entityName}{?deviceSegment}");
        link(desc, "search", "/publication/{publicationId}/search{?query,deviceSegment}");
        link(desc, "getArticleProductIds", "/publication/{publicationId}/{entityType}/{entityName}/productIds");
        // getOrCreatePublication turns the descriptor into the app's publication object, and the
        // href methods below read their link templates from the current publication set here.
        MainApplication.setPublication(entityFactory.getOrCreatePublication(desc).getPublication());

        // The entity name is encoded as a single path segment: space to %20, slash to %2F, and é
        // to its UTF-8 bytes %C3%A9.
        assertEquals("/v2/publication/sample-publication/article/a%20b%2Fc%C3%A9?deviceSegment=phone_android",
                httpUtils.createGetEntityHref(EntityType.ARTICLE, "a b/c\u00e9", "phone_android"));
        // View hrefs get embed=all appended after the expanded query, though no template names an
        // embed variable.
        assertEquals("/v2/publication/sample-publication/view/top?deviceSegment=phone_android&embed=all",
                httpUtils.createGetEntityHref(EntityType.VIEW, "top", "phone_android"));
        // Variables fill in template order, query then deviceSegment; & in the query becomes %26
        // so it cannot start a new parameter.
        assertEquals("/publication/sample-publication/search?query=cats%20%26%20dogs&deviceSegment=phone_android",
                httpUtils.createSearchHref("cats & dogs"));
        // A template with no query part expands to a plain path.
        assertEquals("/publication/sample-publication/article/a1/productIds", httpUtils.createGetArticleProductIdsHref("a1"));

        // Without links (a shell): the default entity template, and no search.
        MainApplication.setPublication(entityFactory.getOrCreatePublication(publication("unlinked")).getPublication());
        // Without a getEntity link the default template is used, which has no /v2 prefix;
        // DYNAMIC_BANNER is written as dynamicbanner.
        assertEquals("/publication/sample-publication/dynamicbanner/d1?deviceSegment=tablet_android",
                httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, "d1", "tablet_android"));
        assertEquals("/publication/sample-publication/view/top?deviceSegment=phone_android&embed=all",
                httpUtils.createGetEntityHref(EntityType.VIEW, "top", "phone_android"));
        // With no search link there is no default: the href is null.
        assertNull(httpUtils.createSearchHref("cats"));

        // Level 3 operators: reserved expansion keeps reserved characters and percent triplets,
        // missing variables drop out with their prefix.
        final Map<String, String> vars = new HashMap<String, String>();
        vars.put("base", "http://h/a b/%2F?x=1");
        vars.put("v", "");
        // Trace: {+base} keeps reserved characters and the existing %2F but encodes the space as
        // %20; {/missing} and {?missing} vanish along with their / and ?; {;v} with an empty value
        // gives ;v with no =; {#base} adds # and then the same reserved expansion.
        assertEquals("http://h/a%20b/%2F?x=1/x;v#http://h/a%20b/%2F?x=1",
                httpUtils.expandTemplates("{+base}{/missing}/x{;v}{?missing}{#base}", vars));
    }

    @Test
    public void responsesAndRequestsFollowTheDeliveryRules() {
        final HttpUtils httpUtils = _graph.get(HttpUtils.class);
        final String view = "application/vnd.adobe.view+json; version=2";

        // Type and parameter names match without regard to case, quotes around the version value
        // are removed, and extra parameters such as charset are allowed.
        assertTrue(httpUtils.isContentTypeValid(response("Application/Vnd.Adobe.View+JSON;version=\"2\"; charset=utf-8"), view));
        // A response with no version parameter still passes.
        assertTrue(httpUtils.isContentTypeValid(response("application/vnd.adobe.view+json"), view));
        // A different version or a different media type fails, and so does a missing Content-Type
        // header.
        assertFalse(httpUtils.isContentTypeValid(response("application/vnd.adobe.view+json; version=1"), view));
        assertFalse(httpUtils.isContentTypeValid(response("application/vnd.adobe.article+json; version=2"), view));
        assertFalse(httpUtils.isContentTypeValid(response(null), view));

        final Response dated = response("text/plain").newBuilder().header("Date", "Tue, 15 Nov 1994 08:12:31 GMT").build();
        // The HTTP date is returned as milliseconds since the epoch; with no Date header the
        // result is 0 rather than an exception.
        assertEquals(784887151000L, httpUtils.getMillisecondsFromDateHeader(dated));
        assertEquals(0L, httpUtils.getMillisecondsFromDateHeader(response("text/plain")));

        // As the configuration and logging services build their URLs.
        assertEquals("role=viewer&q=a%20b%26c%3D&empty=", httpUtils.encodeUrlParameters(Arrays.asList(
                new NameValuePair("role", "viewer"), new NameValuePair("q", "a b&c="), new NameValuePair("empty", null))));
        // Exactly one slash joins the parts whether both sides or neither side has one, and the
        // rest of the text, such as the trailing ?, is left as it is.
        assertEquals("http://h/logging/logClientEvent?", UriUtils.combinePathParts("http://h/logging/", "/logClientEvent?"));
        assertEquals("http://h/logging/logClientEvent?", UriUtils.combinePathParts("http://h/logging", "logClientEvent?"));
    }

    @Test
    public void linksResolveAndLocalFilesAreSharedThroughTheFileProvider() throws Exception {
        final NetworkUtils networkUtils = _graph.get(NetworkUtils.class);
        final File file = new File(_app.getFilesDir(), "content/page.html");
        file.getParentFile().mkdirs();
        file.createNewFile();

        // For file URIs the file must exist: the created file resolves and a missing sibling does
        // not.
        assertTrue(UriUtils.isResolvableUri(Uri.fromFile(file), networkUtils));
        assertFalse(UriUtils.isResolvableUri(Uri.fromFile(new File(file.getParentFile(), "missing.html")), networkUtils));
        // Asset URIs count as resolvable here, though no file exists on disk at that path.
        assertTrue(UriUtils.isResolvableUri(Uri.parse("file:///android_asset/www/index.html"), networkUtils));
        // Web URIs resolve exactly when the device is online, and the scheme is matched without
        // regard to case.
        assertEquals(networkUtils.isOnline(), UriUtils.isResolvableUri(Uri.parse("HTTPS://example.com/"), networkUtils));
        // App navigation links resolve whatever the network state.
        assertTrue(UriUtils.isResolvableUri(Uri.parse("navto://article/a1"), networkUtils));
        assertFalse(UriUtils.isResolvableUri(null, networkUtils));

        // Uses the UriUtils instance held by ExternalIntentHandler, the one that hands files to
        // other apps.
        final UriUtils uriUtils = _graph.get(ExternalIntentHandler.class)._uriUtils;
        final Uri contentUri = uriUtils.getContentUriFromFileUri(Uri.fromFile(file));
        assertEquals("content", contentUri.getScheme());
        assertEquals(_app.getPackageName() + ".fileprovider", contentUri.getAuthority());
        // The content URI keeps the file's relative location under the files directory.
        assertTrue(contentUri.getPath().endsWith("/content/page.html"));
    }

    @Test
    public void preferencesRoundTripWithTheSettingsScreen() {
        final PreferencesService preferences = _graph.get(PreferencesService.class);
        final SharedPreferences screen = PreferenceManager.getDefaultSharedPreferences(_app);

        // No choice yet is null, so push and analytics can ask the user.
        assertNull(preferences.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
        // The settings screen stores choices under resource-string keys; PreferencesService reads
        // PUSH_ENABLED_STATUS from that same key, so the stored false comes back. commit writes at
        // once, so the read that follows sees it.
        screen.edit().putBoolean(_app.getString(R.string.pref_push_notification), false).commit();
        assertEquals(Boolean.FALSE, preferences.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

        // The mapping works in the other direction too: a value set through the service shows up
        // under the screen's key.
        preferences.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
        assertTrue(screen.getBoolean(_app.getString(R.string.pref_track_usage), false));

        // Keys with no mapping are stored under their own name, and setting null removes the key
        // rather than storing a null.
        preferences.setString("PreflightOrientation", "Landscape");
        assertEquals("Landscape", preferences.getString("PreflightOrientation"));
        preferences.setString("PreflightOrientation", null);
        assertFalse(screen.contains("PreflightOrientation"));
    }

    @Test
    public void settingsComeFromApplicationSettingsXml() throws Exception {
        final SettingsService settings = _graph.get(SettingsService.class);

        assertEquals("sample-publication", settings.getProjectId());
        assertEquals("http://localhost:8765/configuration", settings.getConfigurationServiceUrl());
        assertEquals(Marketplace.GOOGLE, settings.getMarketplace());
        // Slash-separated names reach nested settings.
        assertEquals(Boolean.FALSE, settings.getBoolean("Analytics/ShowOptInDialog"));
        assertEquals(Integer.valueOf(15), settings.getInteger("MeteringDwell/Phone"));
        // getInteger yields null for this name instead of throwing.
        assertNull(settings.getInteger("PrivacyPolicyUrl"));
        assertFalse(settings.isPreview());
        assertTrue(settings.isPushEnabled());
        assertTrue(settings.isProduction());
        // The publication href is built from the project id with the phone_android segment.
        assertEquals("/publication/sample-publication?deviceSegment=phone_android", settings.getPublicationHref());

        // Relative links resolve against the page that holds them; full URLs stay as they are.
        assertEquals("http://h/a/img/x.png", settings.createDeliveryUrl("http://h/a/manifest.xml", "img/x.png"));
        assertEquals("https://o/x", settings.createDeliveryUrl("http://h/a/manifest.xml", "https://o/x"));
    }

    @Test
    public void errorCodesGiveTheirUserFacingMessages() {
        // Each exception code maps to a string resource shown to the user.
        assertEquals(_app.getString(R.string.content_not_found),
                new DistributionException(ViewerExceptionCode.NOT_FOUND, "", null, "/x", 404).getUserFacingErrorMessage());
        assertEquals(_app.getString(R.string.update_error_issue_list),
                new DistributionException(ViewerExceptionCode.UNAUTHORIZED, "", null, null, 401).getUserFacingErrorMessage());
        assertEquals(_app.getString(R.string.authenticationFailedNotTemporary),
                new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "").getUserFacingErrorMessage());
        // UNAUTHORIZED has a message as a DistributionException but null as an
        // EntitlementException, so the mapping depends on the exception class and not on the code
        // alone.
        assertNull(new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, "").getUserFacingErrorMessage());
        assertEquals(_app.getString(R.string.no_results_found),
                new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, "", null).getUserFacingErrorMessage());
    }

    @Test
    public void waitingRenderTasksRunInPriorityOrder() {
        final List<Runnable> executed = new ArrayList<Runnable>();
        final List<String> ran = new ArrayList<String>();
        // The executor only records the runnables handed to it, so the test decides when each one
        // runs.
        final Executor executor = executed::add;
        // With a limit of one running task, a starts as soon as it is scheduled and every later
        // task waits. Lower numbers run first, as the expected order shows: b at 0, then c at 1,
        // then d at 2.
        final PrioritizedTaskScheduler<Integer, Runnable> scheduler = new PrioritizedTaskScheduler<Integer, Runnable>(executor, 1);
        final Runnable a = () -> ran.add("a");
        final Runnable b = () -> ran.add("b");
        final Runnable c = () -> ran.add("c");
        final Runnable d = () -> ran.add("d");

        scheduler.schedule(a, 5);
        scheduler.schedule(b, 3);
        scheduler.schedule(c, 1);
        scheduler.schedule(d, 2);
        scheduler.schedule(b, 0);   // a waiting task moves up
        scheduler.schedule(a, 0);   // a running task is not queued again
        // Running each handed-over task lets the scheduler hand over the next waiting one, so the
        // list grows while the loop walks it. That is why size is read on every pass; a for-each
        // loop would throw ConcurrentModificationException.
        for (int i = 0; i < executed.size(); i++) {
            executed.get(i).run();
        }
        assertEquals(Arrays.asList("a", "b", "c", "d"), ran);
    }

    private static InputStream xml(String text) {
        // Gives the reader the UTF-8 bytes of the text as a stream.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static PublicationDescriptor publication(String name) {
        final PublicationDescriptor desc = new PublicationDescriptor();
        // Its own entity id: the hrefs take the publication id from the settings.
        desc.isShell = false;
        desc.name = name;
        desc.entityId = "urn:" + name;
        desc.selfHref = "/publication/" + name;
        // Starts empty; link fills it, and the "unlinked" publication keeps it empty.
        desc.links = new HashMap<String, LinkDescriptor>();
        return desc;
    }

    private static void link(PublicationDescriptor desc, String name, String href) {
        final LinkDescriptor link = new LinkDescriptor();
        link.name = name;
        link.href = href;
        // Keyed by link name; adding a second link with the same name replaces the first.
        desc.links.put(name, link);
    }

    private static Response response(String contentType) {
        // OkHttp's builder needs a request, protocol, code and message before build; a null
        // content type leaves the Content-Type header out.
        final Response.Builder builder = new Response.Builder()
                .request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK");
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        return builder.build();
    }
}
