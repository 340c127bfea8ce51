/*
 * Refreshes one entity from the delivery service. doWork requests the entity's metadata with an
 * entitlement token, parses the body into a descriptor and copies the token headers onto it. It
 * then lets subclasses handle dependencies through processDependencies. Finally it either updates
 * the existing entity in place or persists a new version and points the unversioned reference at
 * it. A non-success response or a wrong content type is logged as an update error and thrown as a
 * DistributionException, and the response body is closed in a finally block.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.refresh;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PerformanceLogger;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This operation updates/refreshes an {@link Entity}.
 * 
 */
public class EntityRefreshOperation extends Operation<OperationProgress>
{
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject LoggingService _loggingService;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;
    @Inject EntitlementHelper _entitlementHelper;
    @Inject EntityDeliveryServiceParser _entityParser;
	/**
	 * This is the instance the refresh targets. It is private, so subclasses keep their own typed
	 * copies.
	 */
	private final Entity _entity;
	
	/**
	 * Initializes a new instance of the {@link EntityRefreshOperation} class.
	 * @param entity - the entity to refresh
	 */
	public EntityRefreshOperation (Entity entity)
	{
		super(true);
		_entity = entity;
	}
	
    @Override
    protected void doWork () throws Throwable
    {
	    // Paired start, response and done log lines bracket the request. The done lines are
	    // reached only when nothing in the try block throws.
	    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s",DpsLog.getName(_entity));
	    DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Started: %s",DpsLog.getName(_entity));

        // The timing key is built from the entity id and id. The matching endTimeStamp below
        // rebuilds the identical string, so both must change together.
        if (MainApplication.isPerformance()) {
            if(_entity instanceof Publication) {
                PerformanceLogger.startTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }else {
                PerformanceLogger.startTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }

        // if refreshing a collection use the latest version href (if there is one)
        String href = _entity.getSelfHref();
	    String latestHref = _entity.getLatestVersionHref();

        // Only collections switch to the latest version href. A collection with a non-null latest
        // href is fetched from that href, while every other entity uses its self href.
        if (_entity instanceof Collection && latestHref != null)
            href = latestHref;
        
        // This is recorded before the request is sent, so the edge auth expiry is converted
        // relative to the send time rather than the arrival time.
        long requestTimestampMillis = System.currentTimeMillis();
		String url = _settingsService.createDeliveryUrl(href);
		String mimeType = _versionedMimeTypes.getMimeType(_entity);

        // The returned TokenResponse carries both the response and the request URL. The URL is
        // what a DistributionException reports.
        EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _entity, mimeType);

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s",DpsLog.getName(_entity));
	    DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Response: %s",DpsLog.getName(_entity));

        if (MainApplication.isPerformance()) {
            if(_entity instanceof Publication) {
                PerformanceLogger.endTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }else {
                PerformanceLogger.endTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }

        // The body is read before the try so that the finally block can close it whether parsing
        // succeeds or throws.
        ResponseBody body = tokenResponse.response.body();

	    try
		{
		    // Both a 2xx status and the expected versioned MIME type are required. A 200 response
		    // with any other content type goes to the error branch.
		    if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimeType))
		    {
		    	//noinspection ConstantConditions - body might be null
		        EntityDescriptor desc = _entity.jsonToDescriptor(body.byteStream());
			    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s",DpsLog.getName(_entity));
			    DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Parsed: %s",DpsLog.getName(_entity));

		        // If parsing yields a null descriptor, the entity is left untouched and the
		        // operation still finishes without an error.
		        if (desc != null)
		        {
		        	// update the edge auth token etc
			        desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
			        desc.edgeAuthTokenExpiration = Long.valueOf(tokenResponse.response.header("x-dps-edgeauth-expires-at"));
			        desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");
			        // The raw expiry is converted using the send time and the server's Date header
			        // in milliseconds, and the result is stored on the descriptor.
			        _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis, _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response));

			        // This runs before anything is persisted, so a subclass can adjust the
			        // descriptor or abort the refresh by throwing. The search refresh does this
			        // when there are no results.
			        processDependencies(desc);

			        // update entity model objects
			        if (_entity.isSame(desc) || (_entity instanceof Collection && ((Collection)_entity).isSearch()))
			        {
			        	// if entity has not changed, or is a search collection, do not update version info
				        _entity.updateWith(_key, this, desc, false);
				        _entity.persist();
			        }
			        else if (desc instanceof DynamicContentDescriptor)
				    {
					    // a changed dynamic content descriptor is treated as an invalid response
					    throw createDistributionException(tokenResponse.requestUrl, tokenResponse.response);
				    }
			        else
			        {
				        // A changed descriptor that is not dynamic content is treated as a new
				        // version. The factory returns the entity matching the descriptor, and
				        // that entity is saved before the reference moves.
				        Entity entity = _entityFactory.getOrCreateEntity(desc);
				        entity.persist();

				        // The unversioned reference is keyed by the existing entity's entity id,
				        // not by the new entity's id.
				        UnversionedReference<Entity> reference = UnversionedReference.getDao().queryForId(_entity.getEntityId());
				        // A missing reference is created only for unversioned entities. If the new
				        // entity is versioned and has no reference, it is persisted but no
				        // reference is pointed at it.
				        if (reference == null && !entity.isVersioned())
				        {
				        	reference = _entityFactory.getOrCreateUnversionedReference(_entity.getEntityId(), _entity);
				        }

				        if (reference != null)
				        	reference.setLatest(entity);
			        }
		        }
		    }
		    else
		    {
		    	// handle HTTP errors
		        throw createDistributionException(tokenResponse.requestUrl, tokenResponse.response);
		    }
		}
        finally
        {
            // Closing here releases the body even while a DistributionException or a parse failure
            // is propagating.
            if(body != null) body.close();
        }

	    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s",DpsLog.getName(_entity));
	    DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Done: %s",DpsLog.getName(_entity));
    }
    
    /**
     * Reports the bad response to the logging service and returns the exception rather than
     * throwing it, so each caller throws it. For a 404 response, the payload's status code is the
     * string "404" and the message includes the response's toString.
     */
    private DistributionException createDistributionException(String requestUrl, Response response)
    {
    	String errorMessage = "Invalid EDS response: " + response.toString();
        LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
        clientEventPayload.httpStatusCode = Integer.toString(response.code());
        clientEventPayload.message = errorMessage;
    	_loggingService.createLogBuilder()
    					.setEntityId(_entity.getId())
    					.setClientEvent(LoggingService.ClientEvent.UpdateError)
    					.setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
    					.setPayload(clientEventPayload)
    					.send();
        // The exception carries the BAD_RESPONSE code, the request URL and the numeric status
        // code.
        return new DistributionException(ViewerExceptionCode.BAD_RESPONSE, errorMessage, null,
                requestUrl, response.code());
    }

    /**
     * Override point to do more post processing.
     * Entity in passed in descriptor is not yet persisted.
     * @param newDesc - the {@link EntityDescriptor}
     * @throws Throwable on failure
     */
    @SuppressWarnings ("static-method")
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {}

    @Override
    public String getThreadDescription() {
        // The worker thread is described by the entity being refreshed.
        return _entity.toString();
    }
    
}
