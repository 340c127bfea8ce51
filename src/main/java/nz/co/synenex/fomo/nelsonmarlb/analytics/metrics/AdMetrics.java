/*
 * Collects ad fields from an Article under the "dps.ad." prefix. A call with an Article replaces
 * all earlier values. Any other input only logs and leaves the old values in place.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;

public class AdMetrics extends AnalyticsMetrics {

	public AdMetrics() {

	}

	public void setMetrics(ContentElement collectionElement) {
		initializeWithContentElement(collectionElement);
	}

	private void initializeWithContentElement(ContentElement content) {

		if (content instanceof Article) {

			Article adArticle = (Article) content;

			// Clearing first keeps a previous ad's fields from surviving when this ad's value is
			// null or blank, since setData removes rather than stores those.
			clearMetrics();

			setData("name", adArticle.getName());
			setData("title", adArticle.getTitle());
			setData("type", adArticle.getType());
			setData("advertiser", adArticle.getAdvertiser());
			setData("category", adArticle.getCategory());

		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
		}
	}
	
	  @Override
	    public String getPrefix() {
	        return "dps.ad.";
	    }	
	
}
