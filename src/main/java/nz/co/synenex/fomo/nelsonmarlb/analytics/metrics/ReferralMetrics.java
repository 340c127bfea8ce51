/*
 * Describes where the user came from, under "dps.ref.": the kind of entity, its name, its title
 * and the gesture used. A search term is cached separately and used to name referrals from search
 * collections, e.g. "Search Collection for news". It is annotated as a singleton, so the cached
 * term and the map persist between calls. Its clearMetrics removes only the four referral keys
 * instead of the whole map.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

@Singleton
public class ReferralMetrics extends AnalyticsMetrics {

    public enum EntityType {
        COLLECTION("collection"),
        ARTICLE("article");

        private final String _value;

        private EntityType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    public enum GestureType {
        CLICK("click"),
        SWIPE("swipe"),
        UP("up"),
        BACK("back"),
        NAVTO("navto"),
        SCROLL("scroll"),
        SEARCH("search");


        private final String _value;

        private GestureType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    /**
     * Last term given to setSerchTerm; null until it is set, and kept across setMetrics calls.
     */
    private String _cachedSearchTerm = null;

    public ReferralMetrics() {
    }

    /**
     * Clears the four keys first, so a null element leaves none of them set.
     */
    public void setMetrics(CollectionElement element, GestureType type) {
        clearMetrics();
        if (element != null) {
            ContentElement<?> content = element.getContentElement();
            if (content instanceof Collection) {
                // The search check uses the element's own collection, while the type check above
                // uses its content.
                Collection collection = element.getCollection();
                if (collection != null && collection.isSearch()) {

                    // Search referrals get no type, only name, title and gesture.
                    String searchCollectionName = "Search Collection for " + _cachedSearchTerm;

                    setData("name", searchCollectionName);
                    setData("title", searchCollectionName);
                    setData("gesture", type);
                    return;
                } else {
                    setData("type", EntityType.COLLECTION);
                }
            } else if (content instanceof Article) {
                setData("type", EntityType.ARTICLE);
            }

            // Content that is neither a collection nor an article still gets name and title, but
            // no type.
            setData("name", content.getName());
            setData("title", content.getTitle());
            setData("gesture", type);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }
    }

    public void setSerchTerm(String term) {
        _cachedSearchTerm = term;
    }

    /**
     * Setting each key to null makes setData remove it; other entries in the map survive.
     */
    @Override
    protected void clearMetrics() {
        setData("type", null);
        setData("name", null);
        setData("title", null);
        setData("gesture", null);
    }

	  @Override
	    public String getPrefix() {
	        return "dps.ref.";
	    }	
}
