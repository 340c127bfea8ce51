/*
 * Refreshes a collection through the base entity refresh and adds one step. After the delivery
 * response is parsed, and before the entity is persisted, the injected helper updates the
 * collection's dependencies from the new descriptor.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.refresh;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper;

/**
 * Collection refresh operation
 * 
 */
public class CollectionRefreshOperation extends EntityRefreshOperation
{
	@Inject CollectionDependencyHelper _helper;
	/**
	 * A typed copy is kept because the base class's entity field is private, and the helper needs
	 * the Collection itself.
	 */
	private final Collection _collection;

	/**
	 * Initializes a new instance of the {@link CollectionRefreshOperation} class.
	 * @param collection - the collection
	 */
	public CollectionRefreshOperation (Collection collection)
	{
		super (collection);
		_collection = collection;
	}
	
	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		
		CollectionDescriptor cd = (CollectionDescriptor)newDesc;
		// The descriptor must be a CollectionDescriptor or the cast fails. The last argument is
		// true when the response has no content visibility response, or when that response has no
		// visibility map.
		_helper.updateDependencies((CollectionDescriptor)newDesc, _collection, false, cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
		
	}
	
}
