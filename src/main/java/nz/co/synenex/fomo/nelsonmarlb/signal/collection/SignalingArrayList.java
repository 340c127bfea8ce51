/*
 * ArrayList that reports element additions and removals through signals, each dispatching a list
 * of the affected elements after the underlying change succeeds. Its signals come from a factory
 * set by static injection, so that injection must happen before the first instance is built.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E>
{
	@Inject
	static SignalFactory _signalFactory;

	private static final long serialVersionUID = 4281171889657403472L;

	/**
	 * Field initializers call the static factory at construction, so building a list before
	 * injection throws a NullPointerException.
	 */
	protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

	@Override
	public boolean add(final E e)
	{
		boolean retVal = false;

		if (super.add(e))
		{
			// Each dispatch gets its own one-element list, so handlers cannot alter the backing
			// list through the payload.
			final List<E> change = new ArrayList<E>();

			change.add(e);

			_addSignal.dispatch(change);

			retVal = true;
		}

		return retVal;
	}

	@Override
	public void add(final int index, final E element)
	{
		super.add(index, element);

		final List<E> change = new ArrayList<E>();

		change.add(element);

		_addSignal.dispatch(change);
	}

	@Override
	public boolean addAll(final Collection<? extends E> c)
	{
		boolean retVal = false;

		if (super.addAll(c))
		{
			// The payload is a copy of the argument as passed, taken after the elements have been
			// appended.
			_addSignal.dispatch(new ArrayList<E>(c));

			retVal = true;
		}

		return retVal;
	}

	@Override
	public boolean addAll(final int index, final Collection<? extends E> c)
	{
		boolean retVal = false;

		if (super.addAll(index, c))
		{
			_addSignal.dispatch(new ArrayList<E>(c));

			retVal = true;
		}

		return retVal;
	}

	@Override
	public void clear()
	{
		// Clearing an empty list dispatches nothing.
		if (!isEmpty())
		{
			// The clone is taken before super.clear so that the removal signal can report every
			// element that was present.
			final List<E> removes = (List<E>) clone();

			super.clear();

			_removeSignal.dispatch(removes);
		}
	}

	@Override
	public E remove(final int index)
	{
		final List<E> change = new ArrayList<E>();

		final E result = super.remove(index);

		// super.remove throws on a bad index, so result is null only when the stored element was
		// null, and then no signal is sent.
		if (result != null)
		{
			change.add(result);

			_removeSignal.dispatch(change);
		}

		return result;
	}

	@Override
	public boolean remove(final Object o)
	{
		boolean retVal = false;

		if (super.remove(o))
		{
			final List<E> change = new ArrayList<E>();

			change.add((E) o);

			_removeSignal.dispatch(change);

			retVal = true;
		}

		return retVal;
	}

	@Override
	public boolean removeAll(final Collection<?> c)
	{
		boolean retVal = false;

		if (super.removeAll(c))
		{
			// The payload is a copy of the argument collection as given, not the subset actually
			// found in the list.
			_removeSignal.dispatch(new ArrayList<E>((Collection<? extends E>) c));

			retVal = true;
		}

		return retVal;
	}
}
