package nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 A simple class to manage the currently-selected item.

 Selected item value object must override hashCode/equals appropriately.
 */
public class Selector<T> {
	/**
	 * Each Selector owns its own change signal created from the factory.
	 */
	public Selector(SignalFactory signalFactory) {
		_changeSignal = signalFactory.createSignal();
	}

	public boolean isSelected(T item) {
		// A null item never counts as selected, even when there is no selection.
		return item != null ? item.equals(_selection) : false;
	}

	public void setSelection(T selection) {
		// This compares references, not equals(), so an equal but different object still replaces
		// the selection and dispatches the signal.
		if (selection != _selection) {
			_selection = selection;
			_changeSignal.dispatch(_selection);
		}
	}

	public T getSelection() {
		return _selection;
	}

	public SignalFactory.SignalImpl<T> getChangeSignal() {
		return _changeSignal;
	}

	private final SignalFactory.SignalImpl<T> _changeSignal;
	private T _selection = null;
}
