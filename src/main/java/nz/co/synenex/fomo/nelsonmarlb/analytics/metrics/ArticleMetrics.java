/*
 * Holds an article's name, title and author under "dps.article.". Setting from an Article replaces
 * all earlier values. Any other element, including null, only logs and leaves the previous values
 * in place.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;

public class ArticleMetrics extends AnalyticsMetrics {
    public ArticleMetrics() {

    }

    /**
     * Fills the map right away from the given article.
     */
    public ArticleMetrics(Article article) {
        setMetrics(article);
    }

    public void setMetrics(ContentElement collectionElement) {
        initializeWithContentElement(collectionElement);
    }

    private void initializeWithContentElement(ContentElement content) {
        if (content instanceof Article) {
            // Clearing first keeps fields that are missing on this article from carrying over from
            // the last one.
            clearMetrics();
            Article article = (Article) content;
            setData("name", article.getName());
            setData("title", article.getTitle());
            setData("author", article.getAuthor());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.article.";
    }
}
