/*
 * Checks one content element and, when it is not already entitled, asks the entitlement service to
 * refresh entitlements for the element's product ids. Start and finish are logged under the
 * performance category. Both service fields stay null until members injection has run, so doWork
 * depends on that step happening first.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;

public class RefreshEntitlementsOperation extends Operation<OperationProgress> {

	@Inject
	EntitlementService _entitlementService;
	
	@Inject
	LoggingService _loggingService;
	
	private final ContentElement<?> _element;

	public RefreshEntitlementsOperation(ContentElement<?> element) {
		super(true);
		_element = element;
	}

	@Override
	protected void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
		
		try {
			// An element that is already entitled skips the service call but still logs the Done
			// line.
			if (!_element.isEntitled()) {
				_entitlementService.refreshEntitlements(_element.getProductIds());
			}
		} catch (Exception e) {
			// The failure is reported as an EntitlementUpdateError client event keyed by the
			// element id, with a fixed message.
			_loggingService.createLogBuilder().setEntityId(_element.getId()).setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError).setMessage("Error updating entitlements").send();
			// Rethrown so the operation still fails once the error entry is sent, and the Done
			// line below is not logged.
			throw e;
		}

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
	}
}
