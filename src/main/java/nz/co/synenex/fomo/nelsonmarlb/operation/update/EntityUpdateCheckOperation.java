/*
 * Checks the delivery service for the newest version of one entity held by an UnversionedReference
 * and records the outcome on that reference. doWork reads the current entity and asks
 * getLatestVersion for a descriptor built from the HTTP metadata response. If the version is the
 * same, it refreshes only the edge auth token; if the descriptor is not similar, it creates and
 * stores a new entity as the reference's latest. processDependencies is a hook that runs only
 * before a brand-new entity is built and does nothing here. The six injected fields must be set
 * before doWork runs.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EdgeAuthToken;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

import okhttp3.ResponseBody;

public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress> {
	/**
	 * Filled by member injection after construction; the constructor does not use them, only
	 * doWork and getLatestVersion do.
	 */
	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;
	@Inject EntityFactory _entityFactory;
	@Inject VersionedEntityMimeTypes _versionedMimeTypes;
	@Inject EntitlementHelper _entitlementHelper;
	@Inject EntityDeliveryServiceParser _entityParser;

	/**
	 * The reference whose current entity is checked and whose latest entity and update-completed
	 * state this operation writes.
	 */
	private UnversionedReference<T> _reference;

	public EntityUpdateCheckOperation(UnversionedReference<T> entity) {
		super(true);
		_reference = entity;

		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Initialized: %s", DpsLog.getName(_reference.getCurrent()));
	}

	@Override
	protected void doWork() throws Throwable {
		// Captured once, so every log line and the comparison below use the entity as it was when
		// the check started, even after setLatest.
		T current = _reference.getCurrent();
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(current));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(current));
		final EntityDescriptor desc = getLatestVersion();
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(current));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(current));

		// getLatestVersion as written here either returns a descriptor or throws, so the null
		// guard matters only for an override; a null descriptor still reaches setUpdateCompleted.
		if (desc != null) {
			// If the most recent version is the same as the version we received
			// earlier
			if (current.isSame(desc)) {
				// Just make sure that our edge auth token is updated
				current.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp, desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
				// Only the token fields changed on the existing entity, which getLatestVersion
				// copied onto the descriptor from the response headers.
				current.backgroundPersist();
			}
			// Otherwise, we need to download a new version of this entity
			else if (!current.isSimilar(desc)) {
				// Get referenced content collections if they don't already exist
				if (!_entityFactory.hasEntity(desc)) {
					// If this throws, no new entity is created and the reference is not marked
					// completed.
					processDependencies(desc);
				}

				// The factory's result is cast to T unchecked, assuming it matches the reference's
				// type; it is persisted before setLatest so the reference is given an entity that
				// is already stored.
				T entity = (T) _entityFactory.getOrCreateEntity(desc);
				entity.persist();

				_reference.setLatest(entity);
			}
		}
		// Mark the update completed and save the reference
		_reference.setUpdateCompleted();
		// Reached whenever no exception escaped earlier, whether or not a new version was found;
		// an exception from getLatestVersion leaves the reference unmarked.
		_reference.persist();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(current));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(current));
	}


	protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException {
		String latestHref = _reference.getCurrent().getLatestVersionHref();
		// With no stored latest-version link, the href is built from the entity's type, its name
		// and the configured segment.
		if (Strings.isNullOrEmpty(latestHref))
			latestHref = _httpUtils.createGetEntityHref(EntityType.parse(_reference.getCurrent()), _reference.getCurrent().getName(), _settingsService.getSegmentName());

		// Taken before the request, so the token expiry is converted against the time the request
		// started, together with the Date header value.
		long timestamp = System.currentTimeMillis();

		String url = _settingsService.createDeliveryUrl(latestHref);
		String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());

		EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _reference.getCurrent(), mimeType);

		final EntityDescriptor desc;
		ResponseBody body = tokenResponse.response.body();
		try {
			// Both a success status and the expected versioned MIME type are required; for
			// example, a 200 with another content type, or a 404, goes to the exception carrying
			// the response code.
			if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
				desc = _reference.getCurrent().jsonToDescriptor(body.byteStream());
			} else {
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, tokenResponse.requestUrl, tokenResponse.response.code());
			}
			// Token values come from the response headers rather than the JSON body and are stored
			// on the descriptor for doWork to copy onto the entity.
			desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
			desc.edgeAuthTokenExpiration = Long.valueOf(tokenResponse.response.header("x-dps-edgeauth-expires-at"));
			desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");
			_entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, timestamp, _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response));
		} finally {
			// The body is closed even when parsing or header handling throws; the null check
			// covers a response without a body.
			if (body != null)
				body.close();
		}

		return desc;
	}

	/**
	 * Subclasses override this to prepare referenced content; the base check has nothing to fetch.
	 */
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
	}


	@Override
	public String getThreadDescription() {
		// Uses the reference's string form as the thread description.
		return _reference.toString();
	}

}
