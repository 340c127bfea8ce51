/*
 * Singleton, built through Dagger from a Context and a PreferencesService, that keeps two lookup
 * maps. One map goes from a CollectionView to its PeekabooController, and the other goes from an
 * AbstractEntityViewController to a CollectionView.
 */
package nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.AbstractEntityViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionView;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * Peekaboo manager that binds a peekaboo controller to a collection view.
 * 
 */
@Singleton
public class PeekabooManager {
	//
	// Dependency
	//
	private final Context _context;
	private final PreferencesService _preferencesService;

	//
	// Fields
	//
	private Map<CollectionView, PeekabooController> _collectionViewMap = new HashMap<CollectionView, PeekabooController>();
	/**
	 * Plain HashMaps look keys up through the views' equals and hashCode and keep strong
	 * references to both keys and values.
	 */
	private Map<AbstractEntityViewController, CollectionView> _viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();
	

	//
	// CTOR
	//
	@Inject
	public PeekabooManager(Context context, PreferencesService preferencesService) 
	{
		_context = context;
		_preferencesService = preferencesService;
	}
	

}
