/*
 * Asks the entitlement service to refresh offers for one content element, with performance log
 * lines before and after. There is no entitled check and no error reporting here. Any exception
 * from refreshOffers leaves doWork before the Done line is logged.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;

public class RefreshOffersOperation extends Operation<OperationProgress> {

	@Inject
	EntitlementService _entitlementService;
	
	private final ContentElement<?> _element;

	public RefreshOffersOperation(ContentElement<?> element) {
		super(false);
		_element = element;
	}

	@Override
	protected void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));

		_entitlementService.refreshOffers(_element);

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
	}
}
