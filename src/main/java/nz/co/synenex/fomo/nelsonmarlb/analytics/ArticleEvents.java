/*
 * Turns article interactions (scroll, click, view, impression, preview and social share) into
 * analytics actions or states. Each call builds per-call metrics objects, merges their maps with
 * shared data from CollectionEvents, ReferralMetrics and SearchEvents, and sends the result
 * through AnalyticsTracker. Scroll and click first update the shared referral metrics; view,
 * scroll, click and impression then go through trackArticleEvent. Content that is not an Article
 * is logged or ignored.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.AdMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.AppMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ArticleMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ContentMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.MeteredMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.SearchMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ShareMetrics;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

@Singleton
public class ArticleEvents
{
    @Inject
    AnalyticsTracker _tracker;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    SearchEvents _searchEvents;

    @Inject
    SettingsService _settingsService;

    @Inject
    public ArticleEvents()
    {
    }

    /**
     * The referral gesture is written to the injected ReferralMetrics before the event is built,
     * so later reads of its map in this class see SCROLL for this element.
     */
    public void trackScroll(CollectionElement collectionElement)
    {
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
        trackArticleEvent("ArticleScroll", collectionElement, false);
    }

    /**
     * The referral is taken from the parent element, while the event's metrics describe the
     * clicked child.
     */
    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement)
    {
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        trackArticleEvent("ArticleClick", collectionElement, false);
    }

    /**
     * Views are the only events here sent as states, so only they carry a page name.
     */
    public void trackView(CollectionElement collectionElement)
    {
        trackArticleEvent("ArticleView", collectionElement, true);
    }

    /**
     * instanceof is false for null, so null content is logged rather than tracked. Ads use
     * AdMetrics and other articles use ArticleMetrics. Dwell time comes last, so on key clashes it
     * overrides the earlier maps.
     */
    public void trackPreview(ContentElement contentElement, double dwellTime)
    {
        if(contentElement instanceof Article)
        {
            ContentMetrics contentMetrics = new ContentMetrics();
            contentMetrics.setMetrics(contentElement);
            MeteredMetrics dwellTimeMetrics = new MeteredMetrics();
            dwellTimeMetrics.setDwellTime(dwellTime);

            if(contentElement.isAd())
            {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(contentElement);
                _tracker.trackAction("ArticlePreview",
                        adMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        dwellTimeMetrics.getMapForObject());
            }
            else
            {
                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(contentElement);
                _tracker.trackAction("ArticlePreview",
                        articleMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        dwellTimeMetrics.getMapForObject());
            }
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS,"Null or wrong content element for tracking article events");
        }
    }

    /**
     * A null element or non-Article content is skipped silently, without the log line used by the
     * other methods.
     */
    public void trackSocialShare(CollectionElement collectionElement, String shareChannel)
    {
        ContentElement contentElement = collectionElement != null ? collectionElement.getContentElement(): null;
        if(contentElement instanceof Article)
        {
            ShareMetrics shareMetrics = new ShareMetrics();
            shareMetrics.setMetrics(shareChannel);
            ArticleMetrics articleMetrics = new ArticleMetrics();
            articleMetrics.setMetrics(contentElement);
            AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());

            _tracker.trackAction("SocialShare",
                    shareMetrics.getMapForObject(),
                    articleMetrics.getMapForObject(),
                    _referralMetrics.getMapForObject(),
                    appMetrics.getMapForObject());
        }
    }

    public void trackImpression(CollectionElement collectionElement)
    {
        trackArticleEvent("ArticleImpression", collectionElement, false);
    }

    /**
     * collectionElement must be non-null, since getIndex is called on it before the guard below.
     * The search position is 1-based: index 0 becomes position 1.
     */
    private void trackArticleEvent(String eventName, CollectionElement collectionElement, boolean isState)
    {
        ContentMetrics contentMetrics = new ContentMetrics();
        contentMetrics.setMetrics(collectionElement);
        SearchMetrics searchMetrics = new SearchMetrics();
        searchMetrics.setData("term", _searchEvents.getSearchTerm());
        searchMetrics.setSearchPosition(collectionElement.getIndex() + 1);

        ContentElement contentElement = collectionElement != null ? collectionElement.getContentElement(): null;
        if(contentElement instanceof Article)
        {
            String pageName;
            Map<String,Object> metricMapForState = null;

            // Ads and articles differ in which metrics supply the map and the page name. Both
            // search branches reset the cached search element and update the collection's search
            // metrics before getStateData is read.
            if(contentElement.isAd())
            {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(contentElement);
                pageName = adMetrics.getPageName();
                if(collectionElement.getCollection().isSearch())
                {
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
                    metricMapForState = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(),
                            searchMetrics.getMapForObject());
                }
                else
                {
                    metricMapForState = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject());
                }
            }
            else
            {
                ArticleMetrics eventMetrics = new ArticleMetrics();
                eventMetrics.setMetrics(contentElement);
                pageName = eventMetrics.getPageName();
                if(collectionElement.getCollection().isSearch())
                {
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
                    metricMapForState = AnalyticsTracker.combineMetrics(eventMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(),
                            searchMetrics.getMapForObject());
                }
                else
                {
                    // The non-ad, non-search case merges only the article, content and
                    // collection-state maps, leaving out referral and search data.
                    metricMapForState = AnalyticsTracker.combineMetrics(eventMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData());
                }
            }

            // When isState is true, the page name from the ad or article metrics goes to
            // trackState; otherwise the event is sent as an action.
            if(isState)
                _tracker.trackState(eventName, pageName, metricMapForState);
            else
                _tracker.trackAction(eventName, metricMapForState);
        }
        else
        {
            // Null or non-Article content produces only this debug log, and no event is sent.
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }
}
