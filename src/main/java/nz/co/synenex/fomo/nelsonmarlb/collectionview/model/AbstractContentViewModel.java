/*
 * Base for view models that wrap a required model object plus its DynamicContent. The constructor
 * injects a SignalFactory from the application graph, and the class offers a read/write lock pair
 * that subclasses use to guard their own state.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.model;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public abstract class AbstractContentViewModel<T> {
	/**
	 * Lets a setter caller choose whether a change signal fires; VideoOverlayViewModel dispatches
	 * only on YES.
	 */
	public enum DispatchChange {
		YES,
		NO
	}
	
	@Inject SignalFactory _signalFactory;
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _writeLock = _lock.writeLock();
	protected final Lock _readLock = _lock.readLock();

	public final T model;
	public final DynamicContent dynamicContent;

	public AbstractContentViewModel(T overlay, DynamicContent dynamicContent) {
		if(overlay == null)
			throw new IllegalArgumentException("Overlay must not be null");
		model = overlay;
		this.dynamicContent = dynamicContent;
		// Injection runs inside the constructor, so subclass field initializers, which run after
		// super returns, can already use _signalFactory.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
}
