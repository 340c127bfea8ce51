package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.PublicationDescriptor;

/**
 * Before the new publication entity is created, makes sure the top-level collection of the new
 * publication version is present and up to date.
 */
public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation {
	private UnversionedReference<Publication> _publication;


	public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity) {
		super(entity);
		// Kept with its Publication type so Publication members can be reached. The superclass
		// holds the same reference untyped.
		_publication = entity;
	}

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
		// Throws ClassCastException for any descriptor other than a PublicationDescriptor.
		PublicationDescriptor desc = (PublicationDescriptor) newDesc;

		// Get the top level collection from the descriptor
		CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
		// A publication descriptor without a top-level collection fails the whole update.
		if (topLevelContentDescriptor == null)
			throw new Exception("No top level collection in the publication descriptor");

		// Create filtered collection
		Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);

		// Get or create the collection's unversioned reference
		UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);

		// If the publication's current top level collection differs from the new top level collection...
		if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId())) {
			// ... and the reference's current collection is a shell
			if (reference.getCurrent().isShell()) {
				// ... then refresh the reference's current collection
				reference.getCurrent().refresh().waitForCompletion();
			} else {
				// ... otherwise check the collection's unversioned reference for an update
				reference.checkForUpdate(true, false).waitForCompletion();
			}
		}
	}
}
