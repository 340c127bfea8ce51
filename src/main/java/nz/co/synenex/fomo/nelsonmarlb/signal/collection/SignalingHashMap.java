/*
 * ConcurrentHashMap that reports added values on put and putAll and removed values on remove and
 * clear. Each report is a list dispatched after the map has changed. The signals come from a
 * statically injected factory.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public class SignalingHashMap<K, V> extends ConcurrentHashMap<K, V>
{
	@Inject
	static SignalFactory _signalFactory;

	private static final long serialVersionUID = 6199928296346095212L;

	protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

	@Override
	public void clear()
	{
		// Values are copied before clearing so the removal signal can report them, and an empty
		// map dispatches nothing.
		final List<V> removes = new ArrayList<V>(values());

		super.clear();

		if (!removes.isEmpty())
		{
			_removeSignal.dispatch(removes);
		}
	}

	@Override
	public V put(K key, V value)
	{
		// A put that replaces a value is reported only as an addition of the new value. The
		// replaced value is returned but not signalled.
		final V result = super.put(key, value);
		final List<V> change = new ArrayList<V>();

		change.add(value);

		_addSignal.dispatch(change);

		return result;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m)
	{
		for (Entry<? extends K, ? extends V> entry : m.entrySet())
		{
			// Calling super.put skips the overridden put, so the entries produce one batched
			// signal instead of one signal per entry.
			super.put(entry.getKey(), entry.getValue());
		}

		if (!m.isEmpty())
		{
			_addSignal.dispatch(new ArrayList<V>(m.values()));
		}
	}

	@Override
	public V remove(Object key)
	{
		final V remove = super.remove(key);
		
		if(remove != null)
		{
			final List<V> change = new ArrayList<V>();
	
			change.add(remove);
	
			_removeSignal.dispatch(change);
		}

		return remove;
	}

	@Override
	public Map<K, V> clone()
	{
		// Returns a plain HashMap snapshot, which carries no signals.
		final Map<K, V> clone = new HashMap<K, V>(this);

		return clone;
	}
}
