/*
 * Holds what is needed to build a shared resource update check later and hands creation to
 * OperationFactory each time create is called.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationCreator;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;

/**
 * Creates a shared resource update check operation on demand.
 */
public class SharedResourceUpdateCheckOperationCreator implements OperationCreator {
	private final UnversionedReference<SharedResource> _reference;
	private final Collection _parentCollection;
	private final String _sharedResourceId;
	private final OperationFactory _operationFactory;

	public SharedResourceUpdateCheckOperationCreator(UnversionedReference<SharedResource> reference, Collection parentCollection, OperationFactory operationFactory) {
		_reference = reference;
		_parentCollection = parentCollection;
		// The id is read once at construction, so logging does not touch the reference again.
		_sharedResourceId = _reference.getEntityId();
		_operationFactory = operationFactory;
	}

	@Override
	public Operation create() {
		// This class keeps no reference to the operation it returns.
		return _operationFactory.createSharedResourceUpdateCheckOperation(_reference, _parentCollection);
	}

	@Override
	public String getStringForLogging() {
		return _sharedResourceId;
	}

}
