/*
 * Supplies authorization for delivery-service HTTP requests in one of two forms: a short-lived
 * edge auth token cached on each entity, or a signature, signing-key id and Base64 access ticket
 * taken from an entitlement or from the project access ticket. The public request methods pick the
 * kind of token and send the request through the shared HTTP client. On a 401 or 403 sent with a
 * still-valid token, they invalidate the token and send once more. Missing or expired tokens are
 * renewed by a HEAD metadata request whose response headers carry the new token, which is then
 * stored on the entity. Token checks and renewal for one entity are serialized by a per-entity
 * lock.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import android.util.Base64;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.AccessState;
import nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class EntitlementHelper {

    /**
     * Result of a request: the URL as built into the request, the raw response (whose body the
     * caller must close), and the edge auth token that was sent, or null when none was found.
     */
    public static class TokenResponse {
        public final String requestUrl;
        public final Response response;
        public final EdgeAuthToken token;

        public TokenResponse(String requestUrl, Response response, EdgeAuthToken token) {
            this.requestUrl = requestUrl;
            this.response = response;
            this.token = token;
        }
    }

    @Inject
    EntitlementService _entitlementService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    /**
     * Maps each entity to its lock object. Weak keys let an entry disappear once the entity is no
     * longer referenced elsewhere. WeakHashMap is not thread-safe, so all access goes through
     * getEntityLock, which synchronizes on the map.
     */
    private final Map<Entity, Object> _entityLocks = new WeakHashMap<Entity, Object>();

    @Inject
    public EntitlementHelper() {
    }

    /**
     * Thumbnail lookups accept a cached token of any scope, even for articles, and a refresh here
     * never asks for contents scope.
     */
    public EdgeAuthToken fetchThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, false);
    }

    /**
     * For articles this needs a token with contents scope. If a refresh has to fall back to an
     * entitlement, the parent collection supplies the product ids.
     */
    public EdgeAuthToken fetchContentEdgeAuthToken(Entity entity, Collection parentCollection) {
        return fetchEdgeAuthToken(entity, parentCollection, false, false);
    }

    /**
     * Same as the thumbnail lookup, except that no refresh is attempted while the device is
     * offline, so the result can be null.
     */
    public EdgeAuthToken fetchGlideThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, true);
    }

    /**
     * Adds signature, signing-key id and ticket headers for a get-entity request. A missing or
     * non-entitling entitlement triggers one refresh for these product ids and a second lookup. If
     * that still fails, the project access ticket is used, fetched first if absent. The ticket is
     * Base64-encoded from its UTF-8 bytes with NO_WRAP, so the header value has no line breaks.
     */
    public void addGetEntityHeaders(Request.Builder requestBuilder, List<String> productIds)
            throws IOException, DistributionException {
        if (_entitlementService.isAuthenticationRequired())
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                    "Authentication required project but code path unimplemented", null, null, -1);

        Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);
        if (null == entitlement || !entitlement.isEntitlement()) {
            _entitlementService.refreshEntitlements(productIds);
            entitlement = _entitlementService.getExistingEntitlement(productIds);
        }

        String signature = null;
        String signingKeyId = null;
        String accessTicket = null;

        if (null != entitlement && entitlement.isEntitlement()) {
            signature = entitlement.getSignature();
            signingKeyId = entitlement.getSigningKeyId();
            accessTicket = entitlement.getAccessTicket();
        } else {
            ensureProjectAccessTicket();
            ProjectAccessTicket ticket = _entitlementService.getProjectAccessTicket();
            signature = ticket.signature;
            signingKeyId = ticket.signingKeyId;
            accessTicket = ticket.ticket;
        }

        requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
        requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
        requestBuilder.addHeader(EntitlementService.TICKET_HEADER,
                Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /**
     * Fetches an article's product ids from the delivery service; a null href returns an empty
     * list without any request. A 404 becomes NOT_FOUND and any other failure BAD_RESPONSE, each
     * carrying the body text, and the body is closed on every path.
     */
    public List<String> getArticleProductIds(String articleName) throws IOException, DistributionException {
        DpsLog.d(DpsLogCategory.DELIVERY, "Fetching article product ids for %s", articleName);

        String productIdsHref = _httpUtils.createGetArticleProductIdsHref(articleName);
        if (productIdsHref == null)
            return new ArrayList<String>();

        String urlString = _settingsService.createDeliveryUrl(productIdsHref);

        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
        requestBuilder.url(urlString);
        _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);
        // The current publication is the entity whose cached token, or ticket headers, authorize
        // this request.
        Publication publication = (Publication) MainApplication.getPublication().getCurrent();
        final EdgeAuthToken edgeAuthToken = fetchMetadataEdgeAuthToken(requestBuilder, publication, null, false);

        Request request = requestBuilder.build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();

        // The first response body is already closed by shouldRetryWithNewAuthToken. The builder is
        // created afresh because the first one still carries the rejected token header.
        if (shouldRetryWithNewAuthToken(urlString, response, edgeAuthToken, publication)) {
            // Make the call again with a new auth token
            requestBuilder = _httpUtils.createRequestBuilder();
            requestBuilder.url(urlString);
            _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);
            fetchMetadataEdgeAuthToken(requestBuilder, publication, null, false);
            request = requestBuilder.build();
            response = _httpUtils.getHttpClient().newCall(request).execute();
            body = response.body();

            // This is only logged; the second response is then returned or thrown below like any
            // other.
            if (isResponseEdgeAuthTokenFailure(response, edgeAuthToken)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed getArticleProductIds twice due to authentication. Response code %d. "
                        + "url=\"%s\", publication=\"%s\", scope=%s",
                        response.code(), urlString, publication.getId(), edgeAuthToken.scope);
            }
        }

        try {
            if (!response.isSuccessful()) {
                if (response.code() == 404) {
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                            "Article product ids request failed", new IOException(body.string()), request == null ? null : request.url().toString(), response.code());
                } else {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                            "Article product ids request failed", new IOException(body.string()), request == null ? null : request.url().toString(), response.code());
                }
            }

            return _entityParser.parseProductIds(body.byteStream());
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection parentCollection)
            throws IOException, DistributionException {
        return performHttpRequest(url, entity, parentCollection, true, false, false, null, false, null, false);
    }

    public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection parentCollection,
                                                 Map<String, String> additionalHeaders)
            throws IOException, DistributionException {
        return performHttpRequest(url, entity, parentCollection, true, false, false, null, false, additionalHeaders, false);
    }

    public TokenResponse performGlideHttpRequest(String url, Entity entity, Map<String, String> glideHeaders)
            throws IOException, DistributionException {
        return performHttpRequest(url, entity, null, true, false, false, null, false, glideHeaders, true);
    }

    public TokenResponse performMetadataHttpRequest(String url, Entity entity, String mimeType)
            throws IOException, DistributionException {
        return performHttpRequest(url, entity, null, true, true, false, mimeType, false, null, false);
    }

    /**
     * Core request path. Metadata requests carry either the cached edge token header or signature
     * headers, plus the given MIME type. Other requests carry the edge token's headers only when a
     * token was found. Extra headers are appended after these, and the request is then executed
     * synchronously.
     */
    public TokenResponse performHttpRequest(String url, Entity entity, Collection parentCollection,
                                            boolean shouldRetryOnFailure, boolean isMetadataRequest, boolean requireContentsScope, String mimeType, boolean isHeadRequest, Map<String, String> additionalHeaders, boolean isGlideRequest)
            throws IOException, DistributionException {

        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();

        // Token refresh uses HEAD because it needs only the response headers.
        if (isHeadRequest) {
            requestBuilder.head();
        }

        EdgeAuthToken edgeAuthToken;

        if (isMetadataRequest) {
            edgeAuthToken = fetchMetadataEdgeAuthToken(requestBuilder, entity, parentCollection, requireContentsScope);
            _httpUtils.addMimeType(requestBuilder, mimeType);
        } else {
            if (isGlideRequest) {
                edgeAuthToken = fetchGlideThumbnailEdgeAuthToken(entity);
            } else {
                edgeAuthToken = fetchContentEdgeAuthToken(entity, parentCollection);
            }
            if (null != edgeAuthToken) {
                _httpUtils.setHeaders(requestBuilder, edgeAuthToken.getHeaders());
            }
        }

        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        Request request = requestBuilder.url(url).build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        // The retry recurses with shouldRetryOnFailure set to false, so at most two requests are
        // sent. The retry looks up its token again, after the rejected one has been invalidated.
        if (shouldRetryOnFailure && shouldRetryWithNewAuthToken(url, response, edgeAuthToken, entity)) {
            // Make the call again with a new auth token
            TokenResponse retryResponse = performHttpRequest(
                    url, entity, parentCollection, false, isMetadataRequest, requireContentsScope,
                    mimeType, isHeadRequest, additionalHeaders, isGlideRequest);

            if (isResponseEdgeAuthTokenFailure(retryResponse.response, retryResponse.token)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed twice due to authentication. Response code %d. "
                                + "url=\"%s\", entity=\"%s\", scope=%s",
                        retryResponse.response.code(), url, entity.getId(), retryResponse.token.scope);
            }

            return retryResponse;
        } else {
            // Without a retry, the caller owns this response and must close its body.
            return new TokenResponse(request.url().toString(), response, edgeAuthToken);
        }
    }

    /**
     * Returns true only when isResponseEdgeAuthTokenFailure does, in which case the token is
     * non-null. The token is then invalidated and the response body closed to release the
     * connection before the caller sends again.
     */
    private boolean shouldRetryWithNewAuthToken(String url, Response response, EdgeAuthToken token, Entity entity) {
        if (isResponseEdgeAuthTokenFailure(response, token)) {
            // Invalidate the rejected auth token
            token.invalidate();

            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Response code was %d. Invalidated the authentication token "
                            + "and retrying. url=\"%s\" entity=\"%s\", scope=%s",
                    response.code(), url, entity.getId(), token.scope);

            // Release the connection
            ResponseBody body = response.body();
            if (body != null) {
                body.close();
            }

            // The caller reissues the request, which fetches a new auth token
            return true;
        }

        return false;
    }

    /**
     * Counts as a token rejection only when a token was sent and is still valid at this check, and
     * the code is 401 or 403. Any other error, such as 404 or 500, returns false and is left to
     * the caller. Requests sent without a token never qualify.
     */
    private boolean isResponseEdgeAuthTokenFailure(Response response, EdgeAuthToken token) {
        if (!response.isSuccessful() && token != null && token.isValid()) {
            // A 401/403 means the auth token was sent but rejected, it may be
            // expired or invalid.

            switch (response.code()) {
                case 401:
                case 403:
                    return true;
            }
        }

        return false;
    }

    /**
     * Adds authorization headers for a metadata request and returns the edge token used, or null
     * when signature headers were added instead. A publication contributes only its cached token,
     * and a collection its entitlement when entitled. An article contributes its cached token;
     * failing that, and only when contents scope is required and a parent is given, it uses the
     * entitlement for the parent's and the article's product ids combined, provided the article is
     * protected, or metered while metering is off.
     */
    private EdgeAuthToken fetchMetadataEdgeAuthToken(Request.Builder requestBuilder, Entity entity, Collection parentCollection,
                                                     boolean requireContentsScope)
            throws IOException, DistributionException {

        String signature = null;
        String signingKeyId = null;
        String accessTicket = null;

        EdgeAuthToken edgeAuthToken = null;

        if (_entitlementService.isAuthenticationRequired())
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                    "Authentication required project but code path unimplemented", null, null, -1);

        if (entity instanceof Publication) {
            edgeAuthToken = getValidEdgeAuthToken(entity);
        } else if (entity instanceof nz.co.synenex.fomo.nelsonmarlb.model.Collection) {
            nz.co.synenex.fomo.nelsonmarlb.model.Collection collection =
                    (nz.co.synenex.fomo.nelsonmarlb.model.Collection) entity;
            if (collection.isEntitled()) {
                signature = collection.getEntitlement().getSignature();
                signingKeyId = collection.getEntitlement().getSigningKeyId();
                accessTicket = collection.getEntitlement().getAccessTicket();
            }
        } else if (entity instanceof Article) {
            Article article = (Article) entity;

            edgeAuthToken = getValidEdgeAuthToken(article, requireContentsScope);

            if (edgeAuthToken == null && requireContentsScope && parentCollection != null && (
                    article.getAccessState() == AccessState.PROTECTED || (!_entitlementService.isMeteringEnabled() &&
                            article.getAccessState() == AccessState.METERED))
            ) {

                Entitlement entitlement = _entitlementService.getExistingEntitlement(
                        Lists.newArrayList(Iterables.concat(parentCollection.getProductIds(), article.getProductIds())));

                if (null != entitlement && entitlement.isEntitlement()) {
                    signature = entitlement.getSignature();
                    signingKeyId = entitlement.getSigningKeyId();
                    accessTicket = entitlement.getAccessTicket();
                } else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't get required headers for article: %s",
                            entity.getName());
                }
            }
        }

        // This runs even when an edge token was found, so a missing project ticket that cannot be
        // fetched throws here in either case.
        if (null == signature) {
            // Without an entitlement signature, fall back to the project access ticket
            ensureProjectAccessTicket();
            ProjectAccessTicket ticket = _entitlementService.getProjectAccessTicket();
            signature = ticket.signature;
            signingKeyId = ticket.signingKeyId;
            accessTicket = ticket.ticket;
        }

        // Edge token and signature headers are exclusive: when a token is present, only the token
        // header is sent.
        if (edgeAuthToken != null) {
            requestBuilder.addHeader("x-dps-edgeauth-token", edgeAuthToken.token);
        } else {
            requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
            requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
            requestBuilder.addHeader(EntitlementService.TICKET_HEADER,
                    Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }

        return edgeAuthToken;
    }

    /**
     * Refreshes project info at most once per call. If the ticket is still null afterwards, the
     * request cannot be authorized and ENTITLEMENT_ERROR is thrown.
     */
    private void ensureProjectAccessTicket() throws IOException, DistributionException {
        if (_entitlementService.getProjectAccessTicket() == null) {
            _entitlementService.refreshProjectInfo();

            if (_entitlementService.getProjectAccessTicket() == null) {
                throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                        "Couldn't fetch project access ticket", null, null, -1);
            }
        }
    }

    /**
     * Looks up or renews the cached edge token for a content or thumbnail request under the
     * entity's lock, so concurrent callers for one entity share a single refresh and then see its
     * result. Returns null for a null entity or when no valid token can be had, and logs refresh
     * errors instead of throwing them.
     */
    private EdgeAuthToken fetchEdgeAuthToken(Entity entity, Collection parentCollection,
                                             boolean isForThumbnailRequest, boolean isForGlideRequest) {
        EdgeAuthToken edgeAuthToken = null;
        if (null != entity) {
            Object lock = getEntityLock(entity);
            synchronized (lock) {
                if ((entity instanceof Article) && !isForThumbnailRequest) {
                    edgeAuthToken = getValidEdgeAuthToken(entity, true);
                } else {
                    edgeAuthToken = getValidEdgeAuthToken(entity);
                }

                if (edgeAuthToken == null) {
                    // Banners, dynamic banners and shared resources use their publication's token.
                    // It is fetched recursively under the publication's lock while this entity's
                    // lock is still held.
                    if (entity instanceof Banner || entity instanceof DynamicBanner || entity instanceof SharedResource) {
                        edgeAuthToken = fetchEdgeAuthToken(entity.getPublication().getCurrent(), null, isForThumbnailRequest, isForGlideRequest);
                    } else if (!isForGlideRequest || _networkUtils.isOnline()) {
                        try {
                            // The refresh sends a metadata request, which takes the
                            // fetchMetadataEdgeAuthToken path, so this method does not recurse.
                            // The new token is read back without a scope check, so an article can
                            // receive a non-contents token here.
                            refreshEdgeAuthToken(entity, parentCollection, (!isForThumbnailRequest && entity instanceof Article));
                            edgeAuthToken = getValidEdgeAuthToken(entity, false);
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.DELIVERY, e, "Failed to refresh edgeAuthToken");
                        }
                    }
                }
            }
        }
        return edgeAuthToken;
    }

    private EdgeAuthToken getValidEdgeAuthToken(Entity entity) {
        return getValidEdgeAuthToken(entity, false);
    }

    /**
     * Returns the entity's cached token only if every check passes, otherwise null. With timestamp
     * 1000 and duration 3600, the token is accepted up to second 4599 and expired from 4600. A
     * current time below 1000 means the clock moved back, and that is rejected too. With
     * requireContentsScope, any scope other than exactly contents is rejected, and a token that is
     * no longer valid is rejected last.
     */
    private EdgeAuthToken getValidEdgeAuthToken(Entity entity, boolean requireContentsScope) {
        EdgeAuthToken edgeAuthToken = entity.getEdgeAuthToken();
        if (edgeAuthToken == null) {
            edgeAuthToken = null;
        } else {
            long currentTimeSeconds = System.currentTimeMillis() / 1000;
            if (currentTimeSeconds >= edgeAuthToken.timestamp + edgeAuthToken.duration) {
                DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token expired (%d >= %d + %d) for entity: \"%s\"",
                        currentTimeSeconds, edgeAuthToken.timestamp, edgeAuthToken.duration, entity.getName());
                edgeAuthToken = null;
            } else if (edgeAuthToken.timestamp > currentTimeSeconds) {
                // If the currentTimeSeconds is less than the edgeAuthToken timestamp,
                // the system clock has been set back since the token was stored.
                DpsLog.w(DpsLogCategory.ENTITLEMENT,
                        "Edge auth token is not valid because the current system time (%d) is less than the system time when the token was generated (%d). \"%s\"",
                        currentTimeSeconds, edgeAuthToken.timestamp, entity.getName());
                edgeAuthToken = null;
            } else if (requireContentsScope && !"contents".equals(edgeAuthToken.scope)) {
                DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token's scope (%s) is not CONTENT. \"%s\"",
                        edgeAuthToken.scope, entity.getName());
                edgeAuthToken = null;
            } else if (!edgeAuthToken.isValid()) {
                DpsLog.v(DpsLogCategory.ENTITLEMENT,
                        "Edge auth token is not valid. We invalidated it somewhere. \"%s\"", entity.getName());
                edgeAuthToken = null;
            }
        }

        return edgeAuthToken;
    }

    /**
     * Renews the entity's token with a single HEAD metadata request to its self href, without the
     * 401/403 retry. It returns quietly on a failed response, wrong content type, missing token or
     * expiry header, or an unusable Date. A non-numeric expiry header throws
     * NumberFormatException.
     */
    private void refreshEdgeAuthToken(Entity entity, Collection parentCollection, boolean requireContentsScope)
            throws IOException, DistributionException {
        String url = _settingsService.createDeliveryUrl(entity.getSelfHref());
        String mimeType = _versionedMimeTypes.getMimeType(entity);
        TokenResponse tokenResponse = performHttpRequest(url, entity, parentCollection, false, true, requireContentsScope, mimeType, true, null, false);
        ResponseBody body = tokenResponse.response.body();
        try {
            if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set new edgeAuthToken to entity: %s. Response code: %d",
                        entity.getName(), tokenResponse.response.code());
                return;
            }

            String edgeAuthTokenString = tokenResponse.response.header("x-dps-edgeauth-token");
            String expiresAtString = tokenResponse.response.header("x-dps-edgeauth-expires-at");
            String scopeString = tokenResponse.response.header("x-dps-edgeauth-scope");
            long timestamp = System.currentTimeMillis() / 1000;

            if (edgeAuthTokenString == null || expiresAtString == null) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT,
                        "Failed to set edgeAuthToken. Token and expiration must not be null. \"%s\"", entity.getName());
                return;
            }

            // The subtraction below treats the expiry header as epoch seconds, while the Date
            // header arrives in milliseconds.
            long expiresAt = Long.parseLong(expiresAtString);
            long serverTime = _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response);

            if (serverTime <= 0) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT,
                        "Failed to process valid Date (%d) from response. \"%s\"", serverTime, entity.getName());
                return;
            }

            // Duration is measured on the server's clock but anchored to the local timestamp, so
            // local clock skew does not shorten or stretch it. For example, an expiresAt of 5000
            // and a Date of 1,000,000 ms give 5000 - 1000 = 4000 seconds from local receipt.
            long duration = expiresAt - serverTime / 1000;

            // Stored on the entity, where getValidEdgeAuthToken finds it on the next lookup,
            // before being handed to backgroundPersist.
            final EdgeAuthToken edgeAuthToken = new EdgeAuthToken(edgeAuthTokenString, timestamp, duration, scopeString);
            entity.setEdgeAuthToken(edgeAuthToken);

            entity.backgroundPersist();

            DpsLog.v(DpsLogCategory.ENTITLEMENT, "Set new edgeAuthToken to entity: %s", entity.getName());
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Returns the single lock object for this entity, creating it on first use. Synchronizing on
     * the map makes check-and-insert atomic, so two threads never receive different locks for the
     * same entity.
     */
    private Object getEntityLock(Entity entity) {
        synchronized (_entityLocks) {
            Object lock;
            if (_entityLocks.containsKey(entity)) {
                lock = _entityLocks.get(entity);
            } else {
                lock = new Object();
                _entityLocks.put(entity, lock);
            }
            return lock;
        }
    }

}
