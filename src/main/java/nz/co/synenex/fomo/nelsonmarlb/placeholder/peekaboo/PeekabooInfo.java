/*
 * Mutable, all-public record of what one PeekabooView shows: the entry's view controller,
 * collection size, download flag and timing, running operation, window location and lifecycle
 * state. Every field starts at null, zero or false until a caller fills it in.
 */
package nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.AbstractEntityViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

/**
 * Data structure for Peekaboo View
 * @see PeekabooView
 *
 */
public class PeekabooInfo {

	//
	// Public fields
	//
	public AbstractEntityViewController viewController = null;
	public int currentCollectionSize = 0;
	public boolean downloaded = false;
	public Long downloadStartTime = 0L;
	public Long downloadDuration = 0L;
	public Operation<OperationProgress> operation = null;
	public WindowLocation location = null;
	public IContentLifecycle.LifecycleState state = null;
}
