/*
 * Base class for cancelable purge operations. Each subclass reports which purgeable it clears and
 * how many bytes it freed.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.purge;

import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

public abstract class AbstractPurgeOperation extends Operation<OperationProgress> {

	protected AbstractPurgeOperation(final boolean isStateChanging) {
		super(isStateChanging);
		// Every purge subclass can be canceled.
		_isCancelable = true;
	}

	abstract Purgeable getPurgeable();
	abstract long getBytesPurged();

}
