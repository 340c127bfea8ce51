/*
 * Records banner clicks and impressions with the analytics tracker, sending each banner's own
 * metrics alongside the collection state from CollectionEvents and the shared referral metrics.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.BannerMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

@Singleton
public class BannerEvents {
    
    final private BannerMetrics _bannerMetrics;
    @Inject ReferralMetrics _referralMetrics;
    @Inject AnalyticsTracker _tracker;
    @Inject CollectionEvents _collectionEvents;

    
    @Inject
    public BannerEvents() {
    	_bannerMetrics = new BannerMetrics();
    }

    /**
     * A fresh BannerMetrics per call keeps one banner's data out of the next event.
     */
    public void trackClick(CollectionElement bannerElement, CollectionElement bannerCollectionElement) {
    	BannerMetrics metrics = new BannerMetrics();
    	metrics.setMetrics(bannerElement);
    	
    	// The referral metrics are shared, so setting the parent collection and CLICK gesture here
    	// also changes what later events report as referral data; impressions only read them.
    	_referralMetrics.setMetrics(bannerCollectionElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("BannerClick", metrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }

    public void trackImpression(CollectionElement bannerElement) {
    	BannerMetrics metrics = new BannerMetrics();
    	metrics.setMetrics(bannerElement);
    	
        _tracker.trackAction("BannerImpression", metrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }

}
