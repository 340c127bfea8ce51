/*
 * Signs a user in against a direct entitlement server and returns the parsed reply. getToken
 * rejects empty credentials locally. Otherwise it builds an XML body with the parser and posts it
 * to endpoint plus /SignInWithCredentials, with app id, app version and device id as query
 * parameters. A successful reply body is handed to the parser. The injected helpers must be set
 * before the first call.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NameValuePair;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class DirectEntitlementService
{
	// =============================================================================================================
	// PROTECTED STATIC FINALS
	// =============================================================================================================

	protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");
	// =============================================================================================================
	// INJECTED OBJECTS
	// =============================================================================================================

	@Inject AnalyticsTracker _analyticsTracker;
	@Inject DeviceUtils _deviceUtils;
	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;
	@Inject DirectEntitlementParser _xmlParser;
	// =============================================================================================================
	// CONSTRUCTORS
	// =============================================================================================================

	@Inject
	public DirectEntitlementService()
	{
	}

	// =============================================================================================================
	// PUBLIC METHODS
	// =============================================================================================================

	public DirectEntitlementResponse getToken(String endpoint, String username, String password, String bundleId) throws IOException
	{
		DirectEntitlementResponse der;

		// Missing credentials skip the network and return a default response whose
		// httpResponseCode is -1 and whose token is null.
		if(Strings.isNullOrEmpty(username) ||Strings.isNullOrEmpty(password)){
			DpsLog.e(DpsLogCategory.ENTITLEMENT,"username or password was null or empty");

			der = new DirectEntitlementResponse();
		} else {
			String postBody = _xmlParser.createCredentialsPayload(username, password);

			List<NameValuePair> queryParams = new ArrayList<>();
			queryParams.add(new NameValuePair("appId", bundleId));
			queryParams.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			queryParams.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));

			// The request body and the Accept header both use application/xml, the format
			// parseSignInResponse reads.
			Request request = _httpUtils.createRequestBuilder()
					.url(endpoint + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(queryParams))
					.post(RequestBody.create(CONTENT_TYPE_XML, postBody))
					.addHeader("Accept", CONTENT_TYPE_XML.toString())
					.build();

			// execute blocks the calling thread until the reply arrives, and a network IOException
			// propagates to the caller.
			Response response = _httpUtils.getHttpClient().newCall(request).execute();
			ResponseBody body = response.body();

			// A default object is created before the branch so the non-success path has somewhere
			// to record the status code.
			der = new DirectEntitlementResponse();
			try
			{
				// Only 2xx replies are parsed; for any other reply the status code is kept, and
				// token and errorCode stay null.
				if (response.isSuccessful())
					der = _xmlParser.parseSignInResponse(body.byteStream());
				else{
					der.httpResponseCode = response.code();
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", response.code());
				}
			}
			finally
			{
				// Closing in finally releases the connection even when parsing throws.
				if (body != null)
					body.close();
			}

			// Keeps the returned value non-null for callers.
			if (der == null)
			{
				der = new DirectEntitlementResponse();
			}
		}

		return der;
	}
}
