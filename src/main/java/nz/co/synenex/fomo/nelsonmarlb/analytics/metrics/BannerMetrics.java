/*
 * Records which banner is involved, under "dps.ban.". A collection element is dispatched by the
 * kind of its content. Static banners get name, title, tap action, link and the flags isVideo,
 * isHTML and autoplay set to "false". Dynamic banners get name, title, isHTML "true" and isVideo
 * "false". The flags are stored as strings, not booleans.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics {
	public BannerMetrics() {

	}

	/**
	 * For a null element, or content that is neither banner kind, this only logs; existing values
	 * are not cleared here.
	 */
	public void setMetrics(CollectionElement collectionElement) {
		ContentElement<?> content = collectionElement != null ? collectionElement.getContentElement() : null;
		if (content instanceof Banner) {
			setMetrics((Banner) content);
		} else if (content instanceof DynamicBanner) {
			setMetrics((DynamicBanner) content);
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
		}
	}

	/**
	 * Clears in every case, so a null banner leaves the map empty.
	 */
	public void setMetrics(Banner banner) {
		clearMetrics();
		if (banner != null) {
			// The cast selects the private shared overload instead of calling this method again.
			setMetrics((ContentElement<?>) banner);
			setData("tapAction", banner.getTapAction());
			setData("webLinkUrl", banner.getWebLinkUrl());
			setData("isVideo", "false");
			setData("isHTML", "false");
			setData("autoplay", "false");

		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
		}
	}

	/**
	 * Sets no autoplay or link fields; after clearing, only name, title and the two flags exist.
	 */
	public void setMetrics(DynamicBanner banner) {
		clearMetrics();
		if (banner != null) {
			setMetrics((ContentElement<?>) banner);
			setData("isHTML", "true");
			setData("isVideo", "false");
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
		}
	}
	/**
	 * The caller must pass non-null content; both public overloads check before calling.
	 */
	private void setMetrics (ContentElement<?> content) {
		setData("name", content.getName());
		setData("title", content.getTitle());
	}

    @Override
    public String getPrefix() {
        return "dps.ban.";
    }
}
