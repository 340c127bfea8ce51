/*
 * Reports start, stop and URL clicks for one overlay inside an article, attaching overlay, article
 * and collection metrics to each event. The constructor injects the tracker from the application
 * graph and builds the three metrics objects once, so every later call reuses them.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ArticleMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.CollectionMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.OverlayMetrics;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

public class OverlayTracker {

    @Inject AnalyticsTracker _tracker;
    
    protected Overlay _overlay;
    protected Article _article;
    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;

    public OverlayTracker(final Overlay overlay, final Article article, final CollectionElement collectionElement) {
        // Injection comes first because this class is built with new, not by the graph; without it
        // _tracker stays null and every track call fails.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _overlay = overlay;
        _article = article;
        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(collectionElement);
    }
    
    public void trackView() {

    }
    
    /**
     * Only the engagement map differs: auto-play and user-initiated starts share the other three
     * maps.
     */
    public void trackStart(final boolean isAutoplay) {
        if (isAutoplay) {
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(), OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(), _collectionMetrics.getMapForObject());
        } else {
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(), OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(), _collectionMetrics.getMapForObject());
        }
    }

    public void trackStop() {
        // Stop carries no engagement map.
        _tracker.trackAction("OverlayStop", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(), _collectionMetrics.getMapForObject());
    }
    
    public void trackUrlClick(final String url, final AnalyticsTracker.UrlDestination urlDestination) {
        // URL clicks go through trackURLClick with the destination kind instead of trackAction.
        _tracker.trackURLClick(url, urlDestination, _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(), _collectionMetrics.getMapForObject());
    }
}
