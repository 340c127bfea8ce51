/*
 * Records an article's content attributes under "dps.cont.": department, access state, hidden
 * flag, short title, importance and keywords. Either a collection element or a content element can
 * be given. Only Article content fills the map, and it then replaces all earlier values. Other or
 * null input only logs and keeps the old values.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics {

	public ContentMetrics() {

	}

	public void setMetrics(CollectionElement collectionElement) {
		// A null element becomes null content and ends in the logging branch.
		ContentElement<?> contentElement = collectionElement != null ? collectionElement.getContentElement() : null;
		initializeWithContentElement(contentElement);
	}

	public void setMetrics(ContentElement contentElement) {
		initializeWithContentElement(contentElement);
	}

	private void initializeWithContentElement(ContentElement content) {
		if (content instanceof Article) {
			Article articleOrAd = (Article) content;

			clearMetrics();

			setData("department", articleOrAd.getDepartment());
			setData("access", articleOrAd.getAccessState());
			// Values keep their own types; only null or blank strings drop the key.
			setData("hidden", articleOrAd.hideFromBrowsePage());
			setData("shortTitle", articleOrAd.getShortTitle());
			setData("importance", articleOrAd.getImportance());
			setData("keywords", articleOrAd.getKeywords());

		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
		}
	}

	@Override
	public String getPrefix() {
		return "dps.cont.";
	}
}
