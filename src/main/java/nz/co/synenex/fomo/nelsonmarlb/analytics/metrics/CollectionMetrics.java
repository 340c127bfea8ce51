/*
 * Describes the collection being viewed under "dps.col.". It also copies subscriber id and type
 * from the collection's entitlement under fixed "dps.subscriber." keys. An element whose own
 * collection is null is typed HOME, otherwise STATIC. Search collections are named from the search
 * term. Every setter clears first, so each call describes exactly one collection, and the open
 * count is cleared along with the rest.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics {

    public CollectionMetrics() {

    }

    public CollectionMetrics(CollectionElement collectionElement) {
        setMetrics(collectionElement);
    }

    public void setMetrics(CollectionElement collectionElement) {
        ContentElement<?> content = collectionElement != null ? collectionElement.getContentElement() : null;
        if (content instanceof Collection) {
            CollectionMetrics.CollectionType type;
            // An element with no parent collection is treated as the home collection.
            if (collectionElement.getCollection() == null) {
                type = CollectionMetrics.CollectionType.HOME;
            } else {
                type = CollectionMetrics.CollectionType.STATIC;
            }

            setMetrics((Collection) content, type);
        } else {
            // Missing or non-collection content empties the map here.
            clearMetrics();
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }

    /**
     * collection must not be null, since its getters are called directly.
     */
    public void setMetrics(Collection collection, CollectionMetrics.CollectionType type) {
        clearMetrics();
        setData("name", collection.getName());
        setData("title", collection.getTitle());
        // Stored as the enum value; its toString gives the lowercase text such as "home".
        setData("type", type);
        // set subscriber data of entitlement in metrics map
        Entitlement entitlement = collection.getEntitlement();
        if (entitlement != null) {
            if (entitlement.getSubscriberId() != null) {
                // Written straight to _metrics because these keys lie outside the "dps.col."
                // prefix; null values are skipped because the map cannot hold them.
                _metrics.put("dps.subscriber.id", entitlement.getSubscriberId());
            }
            if (entitlement.getSubscriberType() != null) {
                _metrics.put("dps.subscriber.type", entitlement.getSubscriberType());
            }
        }

        if (collection.getLayout() != null) {
            setData("layoutName", collection.getLayout().getName());
        } else {
            // Passing null removes any earlier layout name.
            setData("layoutName", null);
        }
    }

    /**
     * E.g. the term "news" gives name and title "Search Collection for news" and type SEARCH.
     */
    public void setSearchCollectionMetrics(String searchTerm) {
        clearMetrics();
        setData("name", "Search Collection for " + searchTerm);
        setData("title", "Search Collection for " + searchTerm);
        setData("type", CollectionMetrics.CollectionType.SEARCH);
    }

    /**
     * Overridden only to make clearMetrics public.
     */
    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    /**
     * Reads the prefixed key directly and returns null when no name is stored.
     */
    public String getCollectionName() {
        try {
            return _metrics.get("dps.col.name").toString();
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * A negative count removes the entry; zero or more is stored as given. Must be set after
     * setMetrics, because setMetrics clears it.
     */
    public void setCollectionOpenCount(int count) {
        if (count < 0) {
            _metrics.remove("dps.col.count");
        } else {
            _metrics.put("dps.col.count", count);
        }
    }

    /**
     * Each constant's toString returns its lowercase value.
     */
    public enum CollectionType {
        STATIC("static"),
        DYNAMIC("dynamic"),
        MENU("menu"),
        HOME("home"),
        SEARCH("search");

        private final String _value;

        private CollectionType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

	  @Override
	    public String getPrefix() {
	        return "dps.col.";
	    }	
}
