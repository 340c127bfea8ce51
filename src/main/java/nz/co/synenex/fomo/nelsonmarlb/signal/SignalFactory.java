/*
 * Creates signals whose handlers are held weakly and called synchronously on the dispatching
 * thread. Each SignalImpl maps its handlers to a once flag. dispatch copies the handlers under the
 * signal's lock and drops the once-only ones. It then calls every copied handler after the lock is
 * released.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory
{
	@Inject
	public SignalFactory()
	{}

	public <T> SignalImpl<T> createSignal()
	{
		return new SignalImpl<T>();
	}

	public static class SignalImpl<T> implements Signal<T>
	{
		/**
		 * Keys are weak, so a handler referenced only here can be collected and stop receiving
		 * dispatches. The value is true for addOnce handlers.
		 */
		private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

		private SignalImpl()
		{}

		@Override
		public void add(Handler<T> l)
		{
			synchronized (this)
			{
				// Re-adding a registered handler overwrites its once flag instead of adding a
				// second entry.
				_listeners.put(l, false);
			}
		}

		@Override
		public void addOnce(Handler<T> l)
		{
			synchronized (this)
			{
				_listeners.put(l, true);
			}
		}

		@Override
		public void remove(Handler<T> l)
		{
			synchronized (this)
			{
				_listeners.remove(l);
			}
		}

		@Override
		public void removeAll()
		{
			synchronized (this)
			{
				_listeners.clear();
			}
		}

		public void dispatch(T data)
		{
			final List<Handler<T>> listenersClone = new ArrayList<Handler<T>>();

			synchronized (this)
			{
				final Set<Map.Entry<Handler<T>, Boolean>> entrySet = _listeners.entrySet();
				final Iterator<Map.Entry<Handler<T>, Boolean>> it = entrySet.iterator();

				while (it.hasNext())
				{
					final Map.Entry<Handler<T>, Boolean> entry = it.next();

					listenersClone.add(entry.getKey());

					if (entry.getValue())
					{
						it.remove();
					}
				}
			}

			// Handlers run outside the lock, so they may add or remove handlers on this signal.
			// The call order follows the map's unspecified iteration order.
			for (final Handler<T> handler : listenersClone)
			{
				handler.onDispatch(data);
			}
		}
	}
}
