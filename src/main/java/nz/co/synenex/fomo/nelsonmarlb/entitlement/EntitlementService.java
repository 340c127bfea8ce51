package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import com.google.common.base.Strings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.Receipt;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NameValuePair;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Talks to the entitlement service: project info (access ticket, sign-in integrators, metering),
 * entitlements per product id, offers, content visibility, receipts and the user's auth token.
 * Native sign-in goes through DirectEntitlementService. Entitlements are cached by product id;
 * products the service did not entitle are cached as non-entitlements (Entitlement objects without
 * an access ticket) until clearNonEntitlements.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
	// =============================================================================================================
	// PUBLIC STATIC FINALS
	// =============================================================================================================

	public static final String SIGNATURE_HEADER      = "x-dps-access-signature";
	public static final String SIGNING_KEY_ID_HEADER = "x-dps-access-signing-key-id";
	public static final String TICKET_HEADER         = "x-dps-access-ticket";

	// =============================================================================================================
	// PRIVATE STATIC FINALS
	// =============================================================================================================

	private static final String    AUTH_TOKEN_HEADER     = "x-dps-auth-token";
	/**
	 * Preference key that keeps the auth token across restarts; logout sets it to null.
	 */
	private static final String    AUTH_TOKEN_PREFERENCE = "EntitlementAuthToken";
	private static final MediaType CONTENT_TYPE_JSON     = MediaType.parse("application/json");

	// =============================================================================================================
	// INJECTED OBJECTS
	// =============================================================================================================

	/**
	 * Static: set by ApplicationModule's static injections, which may build this service before
	 * they reach it, so it is only read when a token is looked up or stored.
	 */
	@Inject static PreferencesService _preferencesService;

	@Inject AnalyticsTracker         _analyticsTracker;
	@Inject DeviceUtils              _deviceUtils;
	@Inject HttpUtils                _httpUtils;
	@Inject SettingsService          _settingsService;
	@Inject EntitlementParser        _parser;
	@Inject DirectEntitlementService _directEntitlementService;

	// =============================================================================================================
	// PRIVATE MEMBERS
	// =============================================================================================================

	private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _changedSignal;
	private final SignalFactory.SignalImpl<List<String>>                          _entitlementsChangedSignal;
	private final SignalFactory.SignalImpl<Boolean>                               _previewsDepletedSignal;

	/**
	 * Guards every mutable field below. Signals are dispatched only after it is released, so
	 * listeners never run while it is held.
	 */
	private final Object _lock = new Object();

	/**
	 * Keyed by product id. Null until the persisted entitlements are first loaded.
	 */
	private Map<String, Entitlement> _entitlements = null;
	/**
	 * Keyed by product id; a null value marks a product the service has no offer for.
	 */
	private final Map<String, Offer> _offers = new HashMap<>();

	private String                 _projectId   = null;
	private ProjectInfoResponse    _projectInfo = null;
	private ArticlePreviewResponse _metering    = null;
	private String                 _authToken   = null;
	/**
	 * True once _authToken reflects the stored preference, so a null _authToken then means signed
	 * out rather than not read yet.
	 */
	private boolean                _authTokenLoaded = false;

	/**
	 * One flag per instance of this singleton, so the metering toast shows at most once per run.
	 */
	private final AtomicBoolean _meteringToastShown = new AtomicBoolean(false);

	// =============================================================================================================
	// CONSTRUCTORS
	// =============================================================================================================

	@Inject
	public EntitlementService(SignalFactory signalFactory)
	{
		_changedSignal = signalFactory.createSignal();
		_entitlementsChangedSignal = signalFactory.createSignal();
		_previewsDepletedSignal = signalFactory.createSignal();
	}

	// =============================================================================================================
	// SIGNALS
	// =============================================================================================================

	/**
	 * Dispatches "isAuthenticated", "isAuthenticationEnabled" and "authTokenChanged" changes.
	 */
	@Override
	public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal()
	{
		return _changedSignal;
	}

	/**
	 * Dispatches the product ids whose entitlement was gained or lost.
	 */
	public Signal<List<String>> getEntitlementsChangedSignal()
	{
		return _entitlementsChangedSignal;
	}

	/**
	 * Dispatches true when the metered previews of the period have run out.
	 */
	public Signal<Boolean> getPreviewsDepletedSignal()
	{
		return _previewsDepletedSignal;
	}

	// =============================================================================================================
	// AUTHENTICATION
	// =============================================================================================================

	/**
	 * Signs in with a user name and password through the recommended integrator's direct
	 * entitlement service, then hands the token it returns to the entitlement service. A refusal
	 * throws INVALID_CREDENTIALS; a server or network failure throws a temporary exception.
	 */
	@Override
	public boolean authenticate(final String user, final String password, final String authType) throws Exception
	{
		try
		{
			Integrator integrator = getRecommendedIntegrator();
			if (integrator == null || Strings.isNullOrEmpty(integrator.serviceUrl))
				throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, "No sign-in service is configured", false);

			// Goes to the integrator's own service rather than the entitlement endpoint; the token
			// it returns is then handed to /signIn.
			DirectEntitlementResponse response = _directEntitlementService.getToken(integrator.serviceUrl, user, password, getBundleId());
			if (Strings.isNullOrEmpty(response.token))
			{
				// Only a server failure is worth retrying; anything else is a refused sign-in.
				boolean temporary = response.httpResponseCode >= 500;
				throw new EntitlementException(temporary ? ViewerExceptionCode.BAD_RESPONSE : ViewerExceptionCode.INVALID_CREDENTIALS,
						String.format("Sign in refused (code %d, error %s)", response.httpResponseCode, response.errorCode), temporary);
			}
			authenticateWithToken(response.token);
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "Sign in failed");
			throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Sign in failed: " + e.getMessage(), true);
		}
		// Reports the stored state. authenticateWithToken throws rather than returning when the
		// token is rejected.
		return isAuthenticated();
	}

	/**
	 * Hands an auth token to the entitlement service, which answers with the token to keep. A
	 * rejected token throws UNAUTHORIZED and leaves the sign-in state unchanged.
	 */
	public void authenticateWithToken(String token) throws IOException, EntitlementException
	{
		// The candidate token travels only in the header and is stored after success, so a
		// rejection leaves the old token in place.
		Request request = createRequestBuilder("/signIn", null, token)
				.post(RequestBody.create(CONTENT_TYPE_JSON, "{}"))
				.build();
		Response response = execute(request);
		try
		{
			// 401 and 403 are kept apart from other failures so a bad token reads differently from
			// an outage.
			if (response.code() == 401 || response.code() == 403)
				throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, "Auth token was rejected");
			if (!response.isSuccessful())
				throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Sign in with token failed with HTTP " + response.code());
			EntitlementResponse parsed = _parser.parseResponse(response.body().byteStream());
			// The service may hand back a different token; without one in the body, the token that
			// was sent is kept.
			setAuthToken(parsed.authToken != null ? parsed.authToken : token);
		}
		finally
		{
			response.close();
		}
	}

	/**
	 * Asks the entitlement service for a fresh auth token. A rejected token signs the user out.
	 */
	public void refreshAuthToken() throws IOException
	{
		String token = getAssociatedToken();
		if (token == null)
			return;

		Request request = createRequestBuilder("/refreshAuthToken", null, token)
				.post(RequestBody.create(CONTENT_TYPE_JSON, "{}"))
				.build();
		Response response = execute(request);
		try
		{
			// Only an explicit rejection signs out. Other HTTP failures throw from checkSuccessful
			// and keep the token.
			if (response.code() == 401 || response.code() == 403)
			{
				DpsLog.w(DpsLogCategory.AUTHENTICATION, "Auth token was rejected on refresh, signing out");
				logout();
				return;
			}
			checkSuccessful(response);
			EntitlementResponse parsed = _parser.parseResponse(response.body().byteStream());
			if (parsed.authToken != null)
				setAuthToken(parsed.authToken);
		}
		finally
		{
			response.close();
		}
	}

	@Override
	public boolean isAuthenticated()
	{
		return getAssociatedToken() != null;
	}

	@Override
	public boolean isAuthenticationEnabled()
	{
		Integrator integrator = getRecommendedIntegratorIfKnown();
		// False until project info names a recommended integrator. Either URL on that integrator
		// enables sign-in.
		return integrator != null &&
				(!Strings.isNullOrEmpty(integrator.serviceUrl) || !Strings.isNullOrEmpty(integrator.webAuthenticationUrl));
	}

	@Override
	public boolean isAuthenticationUsingWebView()
	{
		Integrator integrator = getRecommendedIntegratorIfKnown();
		return integrator != null && !Strings.isNullOrEmpty(integrator.webAuthenticationUrl);
	}

	/**
	 * Signing out forgets the auth token and every entitlement, since they may belong to the user.
	 */
	@Override
	public void logout()
	{
		// Without a token this returns early: nothing is cleared and no signal fires, so a
		// repeated sign-out is silent.
		if (!isAuthenticated())
			return;

		List<String> removed = new ArrayList<>();
		synchronized (_lock)
		{
			_authToken = null;
			// Marks the token as read, so the cleared value is not reloaded from preferences.
			_authTokenLoaded = true;
			_preferencesService.setString(AUTH_TOKEN_PREFERENCE, null);
			if (_entitlements != null)
			{
				for (Entitlement entitlement : _entitlements.values())
				{
					// Only granted entitlements are unpersisted and reported as lost.
					if (entitlement.isEntitlement())
					{
						entitlement.unpersist();
						removed.add(entitlement.getProductId());
					}
				}
				// Non-entitlements go too, since another user may be answered differently.
				_entitlements.clear();
			}
		}
		DpsLog.i(DpsLogCategory.AUTHENTICATION, "Signed out");
		if (!removed.isEmpty())
			_entitlementsChangedSignal.dispatch(removed);
		_changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", true, false, null));
	}

	/**
	 * The auth token of the signed in user, or null.
	 */
	public String getAssociatedToken()
	{
		synchronized (_lock)
		{
			if (!_authTokenLoaded)
			{
				// Read once under the lock; later calls return the cached value.
				_authToken = _preferencesService.getString(AUTH_TOKEN_PREFERENCE);
				_authTokenLoaded = true;
			}
			return _authToken;
		}
	}

	public String getBundleId()
	{
		return _deviceUtils.getApplicationId();
	}

	/**
	 * The sign-in page template of the recommended integrator, or null.
	 */
	public String getWebAuthenticationBaseURL()
	{
		Integrator integrator = getRecommendedIntegratorIfKnown();
		return integrator == null ? null : integrator.webAuthenticationUrl;
	}

	// =============================================================================================================
	// PROJECT INFO
	// =============================================================================================================

	/**
	 * Switches the project the entitlement calls are made for, dropping what was known about the
	 * previous one.
	 */
	public void setProjectId(String projectId)
	{
		synchronized (_lock)
		{
			_projectId = projectId;
			_projectInfo = null;
			_metering = null;
			_offers.clear();
			// Granted entitlements stay. Only refusals are forgotten, so they are asked again for
			// the new project. Before the first load there is nothing cached to clear.
			if (_entitlements != null)
				clearNonEntitlementsLocked();
		}
	}

	/**
	 * Fetches the project's access ticket, integrators and metering state.
	 */
	public void refreshProjectInfo() throws IOException
	{
		// Taken before the request so that a change caused by the new info can be signalled.
		boolean wasAuthenticationEnabled = isAuthenticationEnabled();

		Request request = createRequestBuilder("/projectInfo", null, getAssociatedToken()).build();
		Response response = execute(request);
		ProjectInfoResponse info;
		try
		{
			checkSuccessful(response);
			info = _parser.parseProjectInfo(response.body().byteStream());
		}
		finally
		{
			response.close();
		}

		synchronized (_lock)
		{
			_projectInfo = info;
			_metering = info.metering;
		}
		// Called after the lock is released because setAuthToken dispatches signals.
		handleAuthToken(info);

		boolean isAuthenticationEnabled = isAuthenticationEnabled();
		if (wasAuthenticationEnabled != isAuthenticationEnabled)
		{
			_changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticationEnabled",
					wasAuthenticationEnabled, isAuthenticationEnabled, null));
		}
	}

	/**
	 * The project access ticket, or null when none was fetched yet or it has expired.
	 */
	public ProjectAccessTicket getProjectAccessTicket()
	{
		synchronized (_lock)
		{
			if (_projectInfo == null || _projectInfo.accessTicket == null)
				return null;
			ProjectAccessTicket ticket = new ProjectAccessTicket(_projectInfo.accessTicket, _projectInfo.signature,
					_projectInfo.signingKeyId, _projectInfo.timeStamp, _projectInfo.duration);
			// An expired ticket is returned as null, the same as a missing one.
			return ticket.isExpired() ? null : ticket;
		}
	}

	/**
	 * True when the project serves nothing without a signed in user.
	 */
	public boolean isAuthenticationRequired()
	{
		synchronized (_lock)
		{
			// Without project info this reads as not required.
			return _projectInfo != null && "authenticated".equals(_projectInfo.secureContentLevel);
		}
	}

	// =============================================================================================================
	// ENTITLEMENTS
	// =============================================================================================================

	public Entitlement getExistingEntitlement(List<String> productIds)
	{
		return getExistingEntitlement(productIds, false);
	}

	/**
	 * The cached entitlement for the first of the product ids that has one (an expired one only with
	 * acceptExpired). Otherwise a cached non-entitlement for one of them, or null when none of them
	 * has been asked for yet.
	 */
	public Entitlement getExistingEntitlement(List<String> productIds, boolean acceptExpired)
	{
		if (productIds == null)
			return null;

		Entitlement nonEntitlement = null;
		synchronized (_lock)
		{
			loadEntitlementsLocked();
			for (String productId : productIds)
			{
				Entitlement entitlement = _entitlements.get(productId);
				if (entitlement == null)
					continue;
				// The order of productIds decides which entitlement wins when several are held.
				if (entitlement.isEntitlement() && (acceptExpired || !entitlement.isExpired()))
					return entitlement;
				// Only the first non-entitlement is remembered; a later granted entitlement still
				// wins.
				if (nonEntitlement == null && !entitlement.isEntitlement())
					nonEntitlement = entitlement;
			}
		}
		// Also null when the only cached entries are expired entitlements and acceptExpired is
		// false.
		return nonEntitlement;
	}

	/**
	 * Asks the service about the product ids and caches its answer for each of them.
	 */
	public void refreshEntitlements(List<String> productIds) throws IOException
	{
		if (productIds == null || productIds.isEmpty())
			return;

		// Captured before the request so the answer can be matched to the user it was asked for.
		String token = getAssociatedToken();
		Request request = createRequestBuilder("/entitlements", productIdParams(productIds), token).build();
		Response response = execute(request);
		EntitlementDetailsResponse details;
		try
		{
			checkSuccessful(response);
			details = _parser.parseEntitlementDetails(response.body().byteStream());
		}
		finally
		{
			response.close();
		}
		// Someone signed out or in while the request was on its way: the answer is not the current user's.
		if (!Objects.equals(token, getAssociatedToken()))
			return;
		// May sign the user in or replace the token. The new token is passed on so the check in
		// storeEntitlements still matches.
		handleAuthToken(details);
		storeEntitlements(productIds, details.entitlements, true, details.authToken != null ? details.authToken : token);
	}

	/**
	 * Refreshes only the product ids the cache knows nothing about.
	 */
	public void prefetchEntitlements(List<String> productIds) throws IOException
	{
		List<String> unknown = new ArrayList<>();
		synchronized (_lock)
		{
			loadEntitlementsLocked();
			for (String productId : productIds)
			{
				// productIds must not be null. Duplicates collapse, so each id is asked for once.
				if (!_entitlements.containsKey(productId) && !unknown.contains(productId))
					unknown.add(productId);
			}
		}
		// Runs outside the lock; an empty list makes no request.
		refreshEntitlements(unknown);
	}

	/**
	 * Forgets the cached non-entitlements, so the next check asks the service again.
	 */
	public void clearNonEntitlements()
	{
		synchronized (_lock)
		{
			loadEntitlementsLocked();
			clearNonEntitlementsLocked();
		}
	}

	/**
	 * Sends a store receipt to the service, which checks it and grants its product. A receipt the
	 * service refuses throws INVALID_PURCHASE; a project without store settings throws
	 * PROJECT_CONFIGURATION.
	 */
	public void addReceipt(Receipt receipt) throws EntitlementException, IOException
	{
		if (receipt == null)
			throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "No receipt");

		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("productId", receipt.productId));
		Request request = createRequestBuilder("/receipts", params, getAssociatedToken())
				.post(RequestBody.create(CONTENT_TYPE_JSON, receipt.toString()))
				.build();
		Response response = execute(request);
		EntitlementDetailsResponse details;
		try
		{
			// Checked before the general 4xx case, which would otherwise report 412 as a refused
			// purchase.
			if (response.code() == 412)
				throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, "The project has no store settings");
			if (response.code() >= 400 && response.code() < 500)
				throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "Receipt refused with HTTP " + response.code());
			checkSuccessful(response);
			details = _parser.parseEntitlementDetails(response.body().byteStream());
		}
		finally
		{
			response.close();
		}
		// checkToken is false, so the answer is stored for whoever is signed in when it arrives.
		storeEntitlements(Collections.singletonList(receipt.productId), details.entitlements, false, null);
	}

	// =============================================================================================================
	// OFFERS
	// =============================================================================================================

	/**
	 * The known offers for the element's product ids, or null when any of them has not been asked
	 * for yet. Products the service has no offer for are left out.
	 */
	public List<Offer> getExistingOffers(ContentElement element)
	{
		List<String> productIds = element.getProductIds();
		List<Offer> result = new ArrayList<>();
		synchronized (_lock)
		{
			for (String productId : productIds)
			{
				// One id not yet asked for makes the whole answer unknown, even when the others
				// are cached.
				if (!_offers.containsKey(productId))
					return null;
				Offer offer = _offers.get(productId);
				if (offer != null)
					result.add(offer);
			}
		}
		return result;
	}

	public void refreshOffers(ContentElement element) throws IOException
	{
		List<String> productIds = element.getProductIds();
		if (productIds == null || productIds.isEmpty())
			return;

		Request request = createRequestBuilder("/offers", productIdParams(productIds), getAssociatedToken()).build();
		Response response = execute(request);
		List<Offer> offers;
		try
		{
			checkSuccessful(response);
			offers = _parser.parseOffers(response.body().byteStream());
		}
		finally
		{
			response.close();
		}

		synchronized (_lock)
		{
			// Every asked id is first marked as having no offer, so ids missing from the answer
			// still count as asked.
			for (String productId : productIds)
				_offers.put(productId, null);
			for (Offer offer : offers)
			{
				// Offers for ids that were not asked for are ignored.
				if (productIds.contains(offer.id))
					_offers.put(offer.id, offer);
			}
		}
	}

	// =============================================================================================================
	// CONTENT VISIBILITY AND SUBSCRIPTIONS
	// =============================================================================================================

	/**
	 * Asks which of the restricted entities (keyed by entity id) this device and user may see.
	 */
	public ContentVisibilityResponse getContentVisibility(HashMap<String, String> restrictedContentMap) throws IOException
	{
		Request request = createRequestBuilder("/contentVisibility", null, getAssociatedToken())
				.post(RequestBody.create(CONTENT_TYPE_JSON, _parser.createContentVisibilityPayload(restrictedContentMap)))
				.build();
		Response response = execute(request);
		try
		{
			checkSuccessful(response);
			ContentVisibilityResponse result = _parser.parseContentVisibility(response.body().byteStream());
			handleAuthToken(result);
			return result;
		}
		finally
		{
			response.close();
		}
	}

	/**
	 * The user's subscription state as JSON object text, or null when the service has none.
	 */
	public String getSubscriptionInfo() throws IOException, EntitlementException
	{
		Request request = createRequestBuilder("/subscriptions", null, getAssociatedToken()).build();
		Response response = execute(request);
		try
		{
			// Any HTTP failure throws EntitlementException here, where the other calls throw
			// IOException from checkSuccessful.
			if (!response.isSuccessful())
				throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Subscription request failed with HTTP " + response.code());
			return _parser.parseSubscriptions(response.body().byteStream()).subscriptionState;
		}
		finally
		{
			response.close();
		}
	}

	// =============================================================================================================
	// METERING
	// =============================================================================================================

	public boolean isMeteringEnabled()
	{
		synchronized (_lock)
		{
			return _metering != null && _metering.enabled;
		}
	}

	/**
	 * A metered article can be previewed while metering is on and it was already counted this
	 * period or previews remain.
	 */
	public boolean canPreview(Article article)
	{
		synchronized (_lock)
		{
			// consumedPreviews keeps an already counted article readable after the count reaches
			// zero. With remainingPreviews 0, an article in consumedPreviews gives true and any
			// other article gives false.
			return _metering != null && _metering.enabled &&
					(_metering.consumedPreviews.contains(article.getName()) || _metering.remainingPreviews > 0);
		}
	}

	/**
	 * The metering toast is shown once per run of the app, while metering is on.
	 */
	public boolean shouldShowMeteringToast()
	{
		// compareAndSet hands true to one caller only, even across threads. While metering is off,
		// the flag is not touched, so the toast can still show once metering is turned on.
		return isMeteringEnabled() && _meteringToastShown.compareAndSet(false, true);
	}

	/**
	 * Counts a preview of the article. Failures are only logged.
	 */
	public void registerArticleViewed(Article article)
	{
		try
		{
			List<NameValuePair> params = new ArrayList<>();
			params.add(new NameValuePair("articleName", article.getName()));
			Request request = createRequestBuilder("/articleViewed", params, getAssociatedToken())
					.post(RequestBody.create(CONTENT_TYPE_JSON, "{}"))
					.build();
			Response response = execute(request);
			ArticlePreviewResponse metering;
			try
			{
				checkSuccessful(response);
				metering = _parser.parseArticlePreview(response.body().byteStream());
			}
			finally
			{
				response.close();
			}

			boolean depleted;
			synchronized (_lock)
			{
				// Depletion fires only on the step from some previews to none, e.g. 1 to 0. It
				// does not fire on 0 to 0, or on the first count when no metering was known.
				boolean hadPreviews = _metering != null && _metering.remainingPreviews > 0;
				_metering = metering;
				depleted = hadPreviews && metering.remainingPreviews <= 0;
			}
			if (depleted)
			{
				DpsLog.d(DpsLogCategory.METERING, "Previews depleted");
				_previewsDepletedSignal.dispatch(true);
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.METERING, e, "Failed to register viewed article %s", article.getName());
		}
	}

	// =============================================================================================================
	// PRIVATE METHODS
	// =============================================================================================================

	private Integrator getRecommendedIntegrator() throws IOException
	{
		// Project info is fetched only when no integrator is known; the second lookup may still
		// return null.
		if (getRecommendedIntegratorIfKnown() == null)
			refreshProjectInfo();
		return getRecommendedIntegratorIfKnown();
	}

	private Integrator getRecommendedIntegratorIfKnown()
	{
		synchronized (_lock)
		{
			if (_projectInfo == null || _projectInfo.recommendedIntegrator == null)
				return null;
			// Null when the recommended id names no listed integrator.
			return _projectInfo.integrators.get(_projectInfo.recommendedIntegrator);
		}
	}

	private String getProjectId()
	{
		synchronized (_lock)
		{
			// A project set through setProjectId wins over the configured one.
			return _projectId != null ? _projectId : _settingsService.getProjectId();
		}
	}

	/**
	 * Every request names the project, app and device; the auth token goes in a header.
	 */
	private Request.Builder createRequestBuilder(String path, List<NameValuePair> extraParams, String authToken) throws IOException
	{
		String endpoint = _settingsService.getEntitlementEndpoint();
		// Reported as an IOException, the same way as a failed request.
		if (endpoint == null)
			throw new IOException("No entitlement endpoint");

		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("projectId", getProjectId()));
		params.add(new NameValuePair("appId", getBundleId()));
		params.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
		params.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));
		if (extraParams != null)
			params.addAll(extraParams);

		Request.Builder builder = _httpUtils.createRequestBuilder()
				.url(endpoint + path + "?" + _httpUtils.encodeUrlParameters(params))
				.addHeader("Accept", CONTENT_TYPE_JSON.toString());
		// Without a token the request carries no auth header.
		if (authToken != null)
			builder.addHeader(AUTH_TOKEN_HEADER, authToken);
		return builder;
	}

	private Response execute(Request request) throws IOException
	{
		return _httpUtils.getHttpClient().newCall(request).execute();
	}

	private void checkSuccessful(Response response) throws IOException
	{
		if (!response.isSuccessful())
		{
			// Reading the body consumes it. Callers still close the response in their finally
			// blocks.
			ResponseBody body = response.body();
			throw new IOException(String.format("Entitlement request %s failed with HTTP %d: %s",
					response.request().url().encodedPath(), response.code(), body == null ? "" : body.string()));
		}
	}

	private static List<NameValuePair> productIdParams(List<String> productIds)
	{
		List<NameValuePair> params = new ArrayList<>();
		for (String productId : productIds)
			params.add(new NameValuePair("productId", productId));
		return params;
	}

	/**
	 * A response carrying a token (such as project info after a web sign-in) signs the user in.
	 */
	private void handleAuthToken(EntitlementResponse response)
	{
		if (response.authToken != null)
			setAuthToken(response.authToken);
	}

	/**
	 * Expects a non-null token.
	 */
	private void setAuthToken(String token)
	{
		String oldToken;
		synchronized (_lock)
		{
			oldToken = getAssociatedToken();
			// An unchanged token returns here, so no signal fires and non-entitlements are kept.
			if (token.equals(oldToken))
				return;
			_authToken = token;
			_preferencesService.setString(AUTH_TOKEN_PREFERENCE, token);
			// What the user was refused before may be granted now.
			if (_entitlements != null)
				clearNonEntitlementsLocked();
		}
		// Coming from signed out, this reports isAuthenticated. A replaced token reports
		// authTokenChanged with the old and new values.
		if (oldToken == null)
		{
			DpsLog.i(DpsLogCategory.AUTHENTICATION, "Signed in");
			_changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", false, true, null));
		}
		else
		{
			_changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "authTokenChanged", oldToken, token, null));
		}
	}

	/**
	 * Caches the answer for each asked product id, persists granted entitlements, removes lost ones
	 * and dispatches the ids whose state changed. With checkToken, an answer is dropped when the
	 * user's token is no longer the given one, checked under the lock that a sign-out takes.
	 */
	private void storeEntitlements(List<String> productIds, List<EntitlementDescriptor> descriptors, boolean checkToken, String token)
	{
		List<String> changed = new ArrayList<>();
		synchronized (_lock)
		{
			if (checkToken && !Objects.equals(token, getAssociatedToken()))
				return;
			loadEntitlementsLocked();
			Map<String, EntitlementDescriptor> granted = new HashMap<>();
			for (EntitlementDescriptor descriptor : descriptors)
				granted.put(descriptor.productId, descriptor);

			// Granted ids the caller did not ask for are stored too.
			List<String> asked = new ArrayList<>(productIds);
			for (String productId : granted.keySet())
			{
				if (!asked.contains(productId))
					asked.add(productId);
			}

			for (String productId : asked)
			{
				Entitlement old = _entitlements.get(productId);
				EntitlementDescriptor descriptor = granted.get(productId);
				Entitlement entitlement;
				if (descriptor != null)
				{
					entitlement = new Entitlement(descriptor);
				}
				else
				{
					// An id that was asked for but not granted is cached as a non-entitlement. For
					// example, asking for A and B with only A granted stores B without an access
					// ticket.
					EntitlementDescriptor none = new EntitlementDescriptor();
					none.productId = productId;
					entitlement = new Entitlement(none);
				}

				boolean wasEntitled = old != null && old.isEntitlement();
				// Only a lost entitlement is unpersisted; the new object replaces the old one in
				// the map.
				if (wasEntitled && !entitlement.isEntitlement())
					old.unpersist();
				entitlement.persist();
				_entitlements.put(productId, entitlement);

				// Reported when an entitlement is gained or lost, or when a held one changed its
				// details. Non-entitlement to non-entitlement is not reported.
				if (wasEntitled != entitlement.isEntitlement() || (wasEntitled && !old.equals(entitlement)))
					changed.add(productId);
			}
		}
		if (!changed.isEmpty())
			_entitlementsChangedSignal.dispatch(changed);
	}

	private void loadEntitlementsLocked()
	{
		if (_entitlements != null)
			return;
		// Set before loading, so a database failure leaves an empty cache that is not loaded
		// again.
		_entitlements = new HashMap<>();
		try
		{
			for (Entitlement entitlement : Entitlement.getDao().queryForAll())
				_entitlements.put(entitlement.getProductId(), entitlement);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the stored entitlements");
		}
	}

	private void clearNonEntitlementsLocked()
	{
		List<String> nonEntitlements = new ArrayList<>();
		for (Map.Entry<String, Entitlement> entry : _entitlements.entrySet())
		{
			if (!entry.getValue().isEntitlement())
				nonEntitlements.add(entry.getKey());
		}
		for (String productId : nonEntitlements)
			_entitlements.remove(productId);
	}
}
