/*
 * Decides whether a shared resource has a newer version on the server and records the answer in
 * the reference's try-auto-update flag, without downloading anything. The check runs only while
 * that flag is off. A resource with no last-modified date is flagged at once, and a resource with
 * no latest link is left as it is. Otherwise a conditional GET with If-Modified-Since sets the
 * flag from the status code, and the parent collection is passed to the entitlement helper with
 * the request.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;

import okhttp3.ResponseBody;

public class SharedResourceUpdateCheckOperation extends Operation {
	@Inject SettingsService _settingsService;
	@Inject EntitlementHelper _entitlementHelper;
	/**
	 * Final and set in the constructor, unlike the two injected fields, which arrive later through
	 * member injection.
	 */
	private final UnversionedReference<SharedResource> _reference;
	private final Collection _parentCollection;

	public SharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference, Collection parentCollection) {
		super(true);
		_reference = reference;
		_parentCollection = parentCollection;
	}

	@Override
	public void doWork() throws IOException, DistributionException, SQLException {
		// When the flag is already on, this method does nothing, so a resource already marked for
		// update is not checked again.
		if (!_reference.shouldTryAutoUpdate()) {
			SharedResource latest = _reference.getLatest();

			// Old shared resources might not have a modified date
			String lastModified = latest.getLastModified();
			// Without a date there is nothing to send in If-Modified-Since, so the resource is
			// treated as needing an update and saved with the flag on.
			if (lastModified == null) {
				DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is missing a last modified date. Needs update. %s", _reference.getEntityId());
				_reference.setTryAutoUpdate(true);
				_reference.persist();
			} else {
				// Legacy shared resource types won't have a latest link
				String latestVersionHref = latest.getLatestVersionHref();
				// Only logged; the flag stays off and nothing is persisted.
				if (latestVersionHref == null) {
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is a legacy type that is missing a latest link. No update necessary. %s", _reference.getEntityId());
				} else {
					String url = _settingsService.createDeliveryUrl(latestVersionHref);
					Map<String, String> additionalHeaders = new HashMap<String, String>();
					// The stored last-modified string is sent as it is, so the server compares
					// against the version held locally.
					additionalHeaders.put("If-Modified-Since", lastModified);

					EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, latest, _parentCollection, additionalHeaders);
					try {
						int code = tokenResponse.response.code();
						// For example, 200 means the server has content newer than lastModified
						// and the flag turns on; 304 means it does not and the flag is set off;
						// any other code, such as 500, throws before persist, so no flag change is
						// saved.
						if (code == HttpURLConnection.HTTP_OK) {
							DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Old version's modified date is %s. Update is available for %s", lastModified, latest.getSelfHref());
							_reference.setTryAutoUpdate(true);
						} else if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
							DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Most recent version's modified date is %s. Update is not available for %s", lastModified, latest.getSelfHref());
							_reference.setTryAutoUpdate(false);
						} else {
							throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, tokenResponse.requestUrl, code);
						}
						_reference.persist();
					} finally {
						// Closed in finally so the body is released whether the status is handled
						// or an exception is thrown.
						ResponseBody body = tokenResponse.response.body();
						if (body != null) {
							body.close();
						}
					}
				}
			}
		}
	}

}
