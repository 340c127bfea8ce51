/*
 * Downloads an article's product-id list and merges it into the article. doWork builds the
 * delivery URL from the article's product-ids href and fetches it through the entitlement helper
 * for the publication's current version. An unsuccessful or wrongly typed response is logged as a
 * client event and rejected with an exception. Otherwise the body is parsed into an
 * ArticleDescriptor, which is passed to the article's updateWith. The injected services are only
 * set after construction, so doWork relies on field injection having run first.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.IOException;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

import okhttp3.ResponseBody;

public class RefreshProductIdsOperation extends Operation<OperationProgress>
{
	private final Article _article;
	
	@Inject SettingsService _settingsService;
	@Inject HttpUtils _httpUtils;
	@Inject LoggingService _loggingService;
	@Inject EntityDeliveryServiceParser _entityParser;
	@Inject EntitlementHelper _entitlementHelper;
	
	public RefreshProductIdsOperation(Article article)
	{
		super(true);
		
		_article = article;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// Logs the article id in place of a missing name.
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: %s", _article.getName() != null ? _article.getName() : _article.getId());
		String handlerUrl = _settingsService.createDeliveryUrl(_article.getProductIdsHref());
		nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper.TokenResponse productIdsTR =
				_entitlementHelper.performMetadataHttpRequest(handlerUrl, _article.getPublication().getCurrent(), VersionedEntityMimeTypes.PRODUCT_IDS);
		ResponseBody body = null;

		try
		{
			// Taken inside the try so the finally block closes it on every path, including the
			// rejection throw and a parse failure.
			body = productIdsTR.response.body();
			
			if (!productIdsTR.response.isSuccessful() ||
				!_httpUtils.isContentTypeValid(productIdsTR.response, VersionedEntityMimeTypes.PRODUCT_IDS))
			{
				String responseCode = Integer.toString(productIdsTR.response.code());
				DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + productIdsTR.response.code());
				LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
				clientEventPayload.httpStatusCode = responseCode;
				clientEventPayload.message = "Invalid product ids response";
                
				_loggingService.createLogBuilder()
					.setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                    .setPayload(clientEventPayload)
                    .send();
				// The failure is reported twice: as the client event above and as this exception.
				// The exception's message is the response body text, and throwing it ends the
				// operation before any update.
				throw new IOException(body.string());
			}

			ArticleDescriptor desc = new ArticleDescriptor();
			desc.productIds = _entityParser.parseProductIds(body.byteStream());

			// Only productIds is filled in on the fresh descriptor, so the descriptor handed to
			// updateWith carries product ids alone.
			_article.updateWith(_key, this, desc, false);
		}
		finally
		{
			if (body != null)
			{
				body.close();
			}
		}
		// Reached only when no exception escaped, so the Done line marks a completed update.
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", _article.getName() != null ? _article.getName() : _article.getId());
	}
}
