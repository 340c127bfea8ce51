package nz.co.synenex.fomo.nelsonmarlb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EdgeAuthToken;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementException;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.ModelObjectException;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's own services and operations read the sample publication from the stand-in server, which
 * keeps the rules they rest on: passwords, entitlements, locked files, missing entities, search.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    /**
     * The application's graph, used to fetch the same service instances the app itself uses.
     */
    private ObjectGraph _graph;
    private String _base;

    @Before
    public void setUp() throws Exception {
        _base = StandInServer.ensureStarted().getBaseUrl();
        _graph = MainApplication.getApplication().getApplicationGraph();
        // Dropping the current publication makes MainApplication.getPublication() start from a
        // shell, so loadPublication really fetches it instead of reusing an earlier test's copy.
        MainApplication.setPublication(null);
    }

    @After
    public void tearDown() {
        // Cleared again so the next test class does not inherit a loaded publication.
        MainApplication.setPublication(null);
    }

    @Test
    public void theAppReadsConfigurationPublicationAndCollections() throws Exception {
        SettingsService settings = _graph.get(SettingsService.class);
        assertEquals(_base + "/edge", settings.getDeliveryEndpoint());
        assertEquals(_base + "/entitlement", settings.getEntitlementEndpoint());
        assertEquals(_base + "/amas", settings.getAuthEndpoint());
        assertEquals(_base + "/logging", settings.getLoggingEndpoint());

        Publication publication = loadPublication();
        assertFalse(publication.isShell());
        assertTrue(publication.isSearchEnabled());
        assertEquals("/publication/sample-publication/contents/logo.png", publication.getLogoHref());

        Collection home = (Collection) publication.getTopLevelContent().getContentElement();
        // The top-level collection starts as a shell; it must be refreshed before its elements and
        // layout can be read.
        refresh(home);
        assertEquals(List.of("news", "features", "visit"), names(home));
        List<String> templates = new ArrayList<String>();
        for (LayoutCardTemplate join : home.getLayout().getCardTemplates()) {
            templates.add(join.getCardTemplate().getName());
        }
        // Sorted so the check does not depend on the order in which the layout returns its card
        // templates.
        Collections.sort(templates);
        assertEquals(List.of("banner-card", "html-card", "image-card"), templates);

        // News has five elements, served four to a page: the app reads the second page on request.
        Collection news = (Collection) element(home, "news").getContentElement();
        refresh(news);
        assertEquals(List.of("harbour", "weather", "walkway", "visit"), names(news));
        // NEXT asks for the page after the leading chunk; with four elements to a page, the fifth
        // element, "report", arrives in that second page.
        Operation<?> more = news.loadMoreElements(news.getLeadingChunk(), ISignalingPagedChunk.LoadMoreOption.NEXT);
        more.waitForCompletion();
        assertEquals(OperationState.COMPLETED, more.getState());
        // The second page is appended to the leading chunk, so names() now sees all five elements
        // in order.
        assertEquals(List.of("harbour", "weather", "walkway", "visit", "report"), names(news));
        assertTrue(news.getLeadingChunk().isComplete());
    }

    @Test
    public void signInAndEntitlementsFollowTheUserFile() throws Exception {
        EntitlementService entitlements = _graph.get(EntitlementService.class);
        // The product id the entitlement checks below are made against; gus gets no entitlement
        // for it and rita does.
        List<String> premium = List.of("sample.premium");
        try {
            // A known user with the wrong password must fail with INVALID_CREDENTIALS and leave
            // nobody authenticated.
            entitlements.authenticate("rita@example.org", "not-her-password", null);
            fail("A wrong password was accepted");
        } catch (EntitlementException e) {
            assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, e.getErrorCode());
        }
        assertFalse(entitlements.isAuthenticated());

        // Signing in succeeds for gus, but the user file grants him no entitlement to the premium
        // product.
        assertTrue(entitlements.authenticate("gus@example.org", "tide-table", null));
        entitlements.refreshEntitlements(premium);
        assertFalse(entitlements.getExistingEntitlement(premium).isEntitlement());
        // Logging out between users keeps one user's entitlements from counting for the next.
        entitlements.logout();

        // Rita signs in by user name rather than e-mail; both forms are accepted.
        assertTrue(entitlements.authenticate("rita", "harbour-lights", null));
        entitlements.refreshEntitlements(premium);
        Entitlement entitlement = entitlements.getExistingEntitlement(premium);
        assertTrue(entitlement.isEntitlement());
        assertEquals("u-rita", entitlement.getSubscriberId());
        entitlements.logout();

        // The sign-in service behind the sign-in SDK stand-in (preflight) checks the same file.
        AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
        try {
            ims.signIn("eddie", "proof-it");
            fail("A wrong password was accepted");
        } catch (AdobeAuthException e) {
            // A failed sign-in leaves no access token behind.
            assertNull(ims.getAccessToken());
        }
        ims.signIn("eddie", "proof-sheet");
        assertEquals("Eddie Editor", ims.getUserProfile().getDisplayName());
        ims.signOut();
    }

    @Test
    public void lockedArticleFilesNeedAnEntitlement() throws Exception {
        Collection home = (Collection) loadPublication().getTopLevelContent().getContentElement();
        refresh(home);
        Collection features = (Collection) element(home, "features").getContentElement();
        refresh(features);
        Article locked = (Article) element(features, "premium").getContentElement();
        EntitlementHelper helper = _graph.get(EntitlementHelper.class);
        // The locked article's manifest, fetched directly with each edge token to see what that
        // token's scope allows.
        String manifest = _base + "/edge/publication/sample-publication/article/premium/contents/manifest.xml";

        // Without an entitlement the helper still returns a token, but only with metadata scope,
        // which the server answers with 403 for the manifest.
        EdgeAuthToken anonymous = helper.fetchContentEdgeAuthToken(locked, features);
        assertEquals("metadata", anonymous.scope);
        assertEquals(403, get(manifest, anonymous));

        EntitlementService entitlements = _graph.get(EntitlementService.class);
        assertTrue(entitlements.authenticate("rita", "harbour-lights", null));
        // Entitlements are refreshed for the article's own product ids before asking for a new
        // token; the token then carries contents scope and the same manifest is served with 200.
        entitlements.refreshEntitlements(locked.getProductIds());
        EdgeAuthToken entitled = helper.fetchContentEdgeAuthToken(locked, features);
        assertEquals("contents", entitled.scope);
        assertEquals(200, get(manifest, entitled));
        entitlements.logout();
    }

    @Test
    public void missingEntitiesAreNotFoundAndSearchMatchesTheText() throws Exception {
        loadPublication();
        try {
            // An article id the data does not hold surfaces as a DistributionException with
            // NOT_FOUND rather than an empty result.
            _graph.get(EntitlementHelper.class).getArticleProductIds("no-such-article");
            fail("An article the data does not hold was found");
        } catch (DistributionException e) {
            assertEquals(ViewerExceptionCode.NOT_FOUND, e.getErrorCode());
        }

        // The keyword is given in upper case, and only the harbour article comes back for it.
        Collection results = search("HARBOUR boats");
        Operation<?> op = results.refresh();
        op.waitForCompletion();
        assertEquals(OperationState.COMPLETED, op.getState());
        assertEquals(List.of("harbour"), names(results));

        Operation<?> none = search("zebra").refresh();
        none.waitForCompletion();
        // A search with no matches fails the operation rather than completing with an empty
        // collection; the error code says why.
        assertEquals(OperationState.FAILED, none.getState());
        assertEquals(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, ((ModelObjectException) none.getThrowable()).getErrorCode());
    }

    /**
     * Refreshes the current publication, waits for it and returns the now non-shell publication.
     */
    private Publication loadPublication() throws Exception {
        Operation<?> op = MainApplication.getPublication().getCurrent().refresh();
        op.waitForCompletion();
        assertEquals(OperationState.COMPLETED, op.getState());
        return MainApplication.getPublication().getCurrent();
    }

    private static void refresh(Collection collection) throws Exception {
        Operation<?> op = collection.refresh();
        op.waitForCompletion();
        // The throwable goes into the assertion message so a failed refresh shows its cause.
        assertEquals(String.valueOf(op.getThrowable()), OperationState.COMPLETED, op.getState());
    }

    /**
     * Builds a shell search collection; since the entity id comes from the keyword, each keyword
     * gives a distinct collection. Its href comes from HttpUtils, so refresh() queries the
     * server's search for that keyword.
     */
    private Collection search(String keyword) {
        CollectionDescriptor desc = new CollectionDescriptor();
        desc.isShell = true;
        desc.entityId = "search-" + keyword;
        desc.name = desc.entityId;
        desc.selfHref = _graph.get(HttpUtils.class).createSearchHref(keyword);
        desc.isSearch = true;
        desc.searchKeyword = keyword;
        return _graph.get(EntityFactory.class).createSearch(desc);
    }

    /**
     * Sends a GET with the edge token in its header and returns only the HTTP status code;
     * try-with-resources closes the response.
     */
    private int get(String url, EdgeAuthToken token) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        request.header("x-dps-edgeauth-token", token.token);
        try (Response response = _graph.get(HttpUtils.class).getHttpClient().newCall(request.build()).execute()) {
            return response.code();
        }
    }

    /**
     * Names of the leading chunk's elements in order; elements on pages not yet loaded are not
     * included.
     */
    private static List<String> names(Collection collection) {
        List<String> names = new ArrayList<String>();
        for (CollectionElement element : collection.getLeadingChunk().getElements()) {
            names.add(element.getContentElement().getName());
        }
        return names;
    }

    /**
     * Finds an element by name in the leading chunk, failing the test with an AssertionError when
     * it is absent.
     */
    private static CollectionElement element(Collection collection, String name) {
        for (CollectionElement element : collection.getLeadingChunk().getElements()) {
            if (name.equals(element.getContentElement().getName())) {
                return element;
            }
        }
        throw new AssertionError("No element " + name + " in " + collection.getName());
    }
}
