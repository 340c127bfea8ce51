/*
 * Turns collection navigation into analytics events and keeps the current collection's metrics
 * between calls. trackOpen, trackView and trackScroll rewrite the shared CollectionMetrics and
 * referral metrics, while clicks and getStateData read that cached state back, so an event reports
 * whichever collection was last opened, viewed or scrolled. Impression and download events build
 * their own metrics and leave the cache untouched. For search collections, trackOpen stores the
 * search term from SearchEvents and trackView sends nothing.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.CollectionMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.NestedMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

@Singleton
public class CollectionEvents {
    
    /**
     * Set by ignoreNextView; cleared by the next trackView, which then tracks nothing, or by
     * trackOpen when it opens a different collection.
     */
    private boolean _ignoreNextView = false;

    @Inject ReferralMetrics _referralMetrics;
    @Inject AnalyticsTracker _tracker;
    @Inject SearchEvents _searchEvents;

    /**
     * Cached state for the current collection; it outlives each call because this class is a
     * singleton.
     */
    private CollectionMetrics _collectionMetrics = new CollectionMetrics();

    @Inject
    public CollectionEvents() {
    }
    
    /**
     * Both shared metrics are updated, but only the collection map is sent, so the SCROLL gesture
     * shows up only in later events that send referral data.
     */
    public void trackScroll(CollectionElement collectionElement) {
        _collectionMetrics.setMetrics(collectionElement);
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
        
        _tracker.trackAction("CollectionScroll", 
                _collectionMetrics.getMapForObject());
    }

    /**
     * The clicked element gets its own metrics, while the collection map is the cached one from
     * the last open, view or scroll, not one built from the clicked element.
     */
    public void trackClick(CollectionElement clickElement, CollectionElement parentCollectionElement) {
    	NestedMetrics metrics = new NestedMetrics();
    	metrics.setMetrics(clickElement);
    	
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        
        _tracker.trackAction("CollectionClick", 
        		metrics.getMapForObject(), 
        		_collectionMetrics.getMapForObject(), 
        		_referralMetrics.getMapForObject());
    }
    
    /**
     * Makes the next call to trackView skip tracking once.
     */
    public void ignoreNextView() {
        _ignoreNextView = true;
    }



    public void trackView(CollectionElement collectionListener, CollectionContext collectionContext) {
        // The flag is consumed even though nothing is tracked, so one ignoreNextView call
        // suppresses exactly one view.
        if (_ignoreNextView) {
            _ignoreNextView = false;
			return;
        }
        // A null element passes this check and goes on to setMetrics.
        if (collectionListener != null 
                && collectionListener.getCollection() != null 
                && collectionListener.getCollection().isSearch()) {
            return;
        }
        
        _collectionMetrics.setMetrics(collectionListener);
        // The HOME type replaces the type set by setMetrics when the element is the drawer's first
        // collection.
        if (isCollectionHome(collectionListener, collectionContext)) {
            _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
        }
        
        _tracker.trackState("CollectionView", _collectionMetrics.getPageName(), 
                _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }
    
    /**
     * For a search collection only the search term is stored in the cached metrics and no event is
     * sent. Otherwise clickedElement must be non-null and its content must be a Collection,
     * because both are dereferenced and cast below.
     */
    public void trackOpen(CollectionElement clickedElement, CollectionContext collectionContext) {
        if (clickedElement != null 
                && clickedElement.getCollection() != null 
                && clickedElement.getCollection().isSearch()) {
            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
            return;
        }
        ContentElement< ? > content = clickedElement.getContentElement();
        
        // Reopening the collection already cached sends nothing and leaves its view count
        // unchanged; only a switch to a different name is tracked.
        if (! content.getName().equals(_collectionMetrics.getCollectionName())) {
            // Opening a different collection cancels a pending ignore, so the next trackView is
            // tracked.
            if (_ignoreNextView) {
                _ignoreNextView = false;
                // ignore current.  Reset for next.
            }
            // Leaving search clears the search metrics and cached term, so the next search starts
            // without a refining term.
            _searchEvents.clearSearchMetrics();
            _collectionMetrics.setMetrics(clickedElement);
            Collection collection = (Collection) content;
            // The value returned by incrementViewCount is reported as the open count.
            _collectionMetrics.setCollectionOpenCount(collection.incrementViewCount());
            
            if (isCollectionHome(clickedElement, collectionContext)) {
                _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
            }
            
            _tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(), 
                    _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
        }

    }

    /**
     * Home means the drawer collection has no leading chunk, or its first viewable element equals
     * the given element; an empty chunk or a null first element gives false. collectionContext and
     * its drawer collection must be non-null.
     */
    private boolean isCollectionHome(CollectionElement collectionListener, CollectionContext collectionContext) {
        boolean isHome = false;
        Collection topLevelCollection = collectionContext.getDrawerCollection();
        
        if (topLevelCollection.getLeadingChunk() == null) {
            isHome = true;
        } else {
            final ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();
            if (leadingPagedChunk.currentViewableSize() > 0) {
                final CollectionElement firstElementInTopLevelCollection = leadingPagedChunk.getViewableElement(0);
                if (firstElementInTopLevelCollection != null) {
                    isHome = firstElementInTopLevelCollection.equals(collectionListener);
                }
            }
        }
        
        return isHome;
    }

    /**
     * Fresh metrics for both maps mean an impression never changes the cached collection state.
     */
    public void trackImpression(CollectionElement clickedElement) {
    	NestedMetrics nestedMetrics = new NestedMetrics();
    	nestedMetrics.setMetrics(clickedElement);
    	
    	CollectionMetrics colMetrics = new CollectionMetrics();
    	colMetrics.setMetrics(clickedElement);
    	_tracker.trackAction("CollectionImpression", 
    			nestedMetrics.getMapForObject(), 
    			colMetrics.getMapForObject(),
    			_referralMetrics.getMapForObject());
    }  

    public void trackDownloadStart(final Collection collection) {
        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        colMetrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadStart", colMetrics.getMapForObject());
    }
    
    public void trackDownloadCompleteByPinning(final Collection collection) {
        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        colMetrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadComplete", colMetrics.getMapForObject());
    }
    
    public void trackDownloadTerminatedByUserCancellation(final Collection collection) {
        trackDownloadTerminated(collection, "User Canceled");
    }
    
    public void trackDownloadTerminatedByError(final Collection collection) {
        trackDownloadTerminated(collection, "Download Error");
    }
    
    public void trackDownloadTerminatedByNoStorage(final Collection collection) {
        trackDownloadTerminated(collection, "No Storage Available");
    }
    
    /**
     * Shared by the three terminated events, which differ only in the "error" value, e.g.
     * trackDownloadTerminatedByError sends "Download Error".
     */
    private void trackDownloadTerminated(final Collection collection, final String error) {
        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        colMetrics.setData("error", error);
        colMetrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadTerminated", colMetrics.getMapForObject());
    }
    
    /**
     * Returns the cached collection map; BannerEvents sends it with every banner event.
     */
    public Map<String, Object> getStateData() {
        return _collectionMetrics.getMapForObject();
    }

    public void updateMetrics(Collection collection) {
        _collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }
    
    public void updateSearchMetrics(String searchTerm) {
        _collectionMetrics.setSearchCollectionMetrics(searchTerm);
    }
    
    /**
     * Empties the state that trackOpen compares names against and getStateData returns.
     */
    public void clearCachedCollectionMetrics() {
        _collectionMetrics.clearMetrics();
    }

}
