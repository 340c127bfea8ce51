/*
 * Sets a purgeable item's last-accessed time to a fixed value and persists it. It runs as a
 * state-changing operation with a Void progress type.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.purge;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;

public class UpdateAccessedTimeOperation extends Operation<Void> {

	private final Purgeable		_purgeable;
	private final long			_lastAccessedTime;

	public UpdateAccessedTimeOperation(final Purgeable purgeable, final long lastAccessedTime) {
		super(true);
		_purgeable = purgeable;
		_lastAccessedTime = lastAccessedTime;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", _purgeable.getClass().getSimpleName(),
				_lastAccessedTime, _purgeable.getId());
		// Stored exactly as given. It is set before persist so that the saved record carries the
		// new time.
		_purgeable.setLastAccessedTime(_key, _lastAccessedTime);
		_purgeable.persist();
	}

	@Override
	public String getThreadDescription() {
		// Labels the operation's thread with the item's id.
		return _purgeable.getId();
	}
}
