/*
 * Names the nested collection an element points at, under "dps.nest.". The map is cleared on every
 * call before the content is checked.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {

	public void setMetrics(CollectionElement element) {
		// Clearing before the type check means a null element or non-collection content leaves the
		// map empty.
		clearMetrics();
		
		ContentElement<?> content = (element != null) ? element.getContentElement() : null;
		if (content instanceof Collection) {
			Collection nestedCollection = (Collection) content;
			
			setData("name", nestedCollection.getName());
			setData("title", nestedCollection.getTitle());
			
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
		}
	}

	@Override
	public String getPrefix() {
		return "dps.nest.";
	}
}
