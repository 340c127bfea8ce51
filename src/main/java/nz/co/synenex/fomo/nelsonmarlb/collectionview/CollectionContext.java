/*
 * Bundles the per-fragment state and controllers that a collection screen shares, so that
 * collaborators can be handed one object. The constructor builds the controllers in dependency
 * order, registers the collection download manager with the application-wide one, and passes this
 * context to the binding service and navigation controller. onDestroy undoes that registration and
 * shuts down the per-fragment managers. getOverlay keeps a synchronized cache of video overlay
 * view models so that repeated lookups for the same overlay share one model. Most other members
 * are plain accessors over values fixed at construction.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview;

import java.util.HashMap;
import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VideoOverlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.BackStackManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionScrollPositionManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.HudViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.AbstractContentViewModel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.VideoOverlayViewModel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.MeteringDwellManager;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayBindingActionService;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.CollectionDownloadManager;

/**
 * Holds the data and controllers required to manage a Collection View.
 */
public class CollectionContext {
	/**
	 * Cache for getOverlay, keyed by the overlay's equals/hashCode. Only video overlay models are
	 * ever stored, every access synchronizes on this map, and no code here removes entries.
	 */
	private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<>();
	private final CollectionActivity _activity;	
	private final HudViewController _hudViewController;
	private final CollectionElement _collectionElement;
	private final Collection _displayedCollection;
	private final UnversionedReference<Publication> _publication;
	private final CollectionElement _drawerCollectionElement;
	private final CollectionFragment _fragment;
	private final OverlayBindingActionService _bindingService;
	private final CollectionScrollPositionManager _scrollPositionManager;
	private final CollectionDownloadManager _collectionDownloadManager;
	private final ApplicationDownloadManager _applicationDownloadManager;
	private final BackStackManager _backStackManager;
	private final NavigationController _navController;
	private final MeteringDwellManager _meteringDwellManager;
	
	private Dimension _targetDimension = null;
	
	public CollectionContext(CollectionActivity activity, HudViewController hudViewController, CollectionElement collectionElement, UnversionedReference<Publication> publication, CollectionElement drawerCollectionElement, 
			CollectionFragment fragment, ApplicationDownloadManager applicationDownloadManager, ViewControllerFactory controllerFactory, boolean isDirectOpenTo) {
		_activity = activity;
		_hudViewController = hudViewController;
		_collectionElement = collectionElement;
		// Throws ClassCastException if the element's content is not a Collection; getCollection
		// performs the same cast on every call.
		_displayedCollection = (Collection) collectionElement.getContentElement();
		_publication = publication;
		_drawerCollectionElement = drawerCollectionElement;						
		_fragment = fragment;
		_bindingService = controllerFactory.createOverlayBindingActionService(fragment);		
				
		// The scroll position manager must exist before the collection download manager, which
		// takes it as an argument; its mode is always COLLECTION_FRAGMENT here, and isDirectOpenTo
		// is passed through unchanged.
		_scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(_collectionElement, (Collection)_collectionElement.getContentElement(), CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT, isDirectOpenTo);		
		_collectionDownloadManager = controllerFactory.createCollectionDownloadManager((Collection)collectionElement.getContentElement(), _scrollPositionManager);
		
		_applicationDownloadManager = applicationDownloadManager;
		// Matched by removeFragmentDownloadManager in onDestroy; if onDestroy is never called, the
		// application download manager keeps this fragment's manager registered.
		_applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);
		
		_backStackManager = new BackStackManager();
		_navController = new NavigationController(_backStackManager);
		
		// Both postConstruct calls receive this context before the constructor finishes, so
		// _meteringDwellManager is still null and getMeteringDwellManager returns null if either
		// callee calls it at this point.
		_bindingService.postConstruct(this);
		
		// Initialise the navigation controller with this context
		_navController.postConstruct(this);
		
		// Created last, so the factory receives a context whose other controllers are all set.
		_meteringDwellManager = controllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
	}
	
	public CollectionActivity getActivity() {
		return _activity;
	}
	
	public CollectionFragment getFragment() {
		return _fragment;
	}
	
	public OverlayBindingActionService getOverlayBindingActionService() {
		return _bindingService;
	}
	
	public CollectionDownloadManager getCollectionDownloadManager() {
		return _collectionDownloadManager;
	}
	
	public NavigationController getNavigationController() {
		return _navController;
	}
		
	public MeteringDwellManager getMeteringDwellManager() {
		return _meteringDwellManager;
	}
	
	public CollectionScrollPositionManager getScrollPositionManager() {
		return _scrollPositionManager;
	}
	
	/**
	 * Get hold of the collection from which this fragment was spawned.
	 * @return The collection element of this context
	 */
	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}
	
	public Collection getCollection() {
		return (Collection) _collectionElement.getContentElement();
	}
	
	/**
	 * Get hold of the collection that is currently displayed on this fragment
	 * @return The collection currently displayed on this fragment
	 */
	public Collection getDisplayedCollection() {
		return _displayedCollection;
	}
	
	public UnversionedReference<Publication> getPublication() {
		return _publication;
	}
	
	public CollectionElement getDrawerCollectionElement() { 
		return _drawerCollectionElement;
	}
			
	public Collection getDrawerCollection() {
		return (Collection) _drawerCollectionElement.getContentElement();
	}
	
	public HudViewController getHudViewController() {
		return _hudViewController;
	}
	
	public CollectionElement getCollectionElementInFocus() {
		// Read live from the scroll position manager, so the result follows the current scroll
		// state rather than a value fixed at construction.
		return _scrollPositionManager.getScrollPosition().getFocusElement();
	}

	public void setTargetDimension(final Dimension dim) {
		_targetDimension = dim;
	}

	/**
	 * Either return the requested overlay view model, or create a new one centrally, if it doesn't exist yet.
	 * @param overlay The overlay whose view model is requested
	 * @return The view model, or null if none exists and the overlay is not a video overlay
	 */
	public AbstractContentViewModel<?> getOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, Overlay overlay) {
		// Locking the map makes the lookup and insert one step, so two threads asking for the same
		// video overlay cannot each create a separate view model.
		synchronized (this._currentOverlays) {
			AbstractContentViewModel<?> existingViewModel = this._currentOverlays.get(overlay);
			if (existingViewModel == null) {
				if (overlay instanceof VideoOverlay) {					
					// The model is built from the contentContext and collectionContext of the
					// first call only; later calls for the same overlay get this cached model even
					// if they pass different contexts.
					existingViewModel = new VideoOverlayViewModel((VideoOverlay)overlay, contentContext.getDynamicContent(), collectionContext.getCollectionElement());					
					this._currentOverlays.put(overlay, existingViewModel);				
				} else {
					// Non-video overlays are not cached, so every call for them repeats the lookup
					// and returns null.
					return null;
				}
			}
			return existingViewModel;
		}
	}	
	
	public void onDestroy() {
		// Purges the collection download manager before unregistering it, then shuts down the
		// scroll position manager; this reverses the registration the constructor performed.
		this._collectionDownloadManager.purgeAndDestroy();
		this._applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
		this._scrollPositionManager.onDestroy();
	}

	public boolean isTopLevelElement() {
		// Compares references, not equals, so this is true only when the same CollectionElement
		// instance was passed as both collectionElement and drawerCollectionElement.
		return this._drawerCollectionElement == this._collectionElement;
	}	
}
