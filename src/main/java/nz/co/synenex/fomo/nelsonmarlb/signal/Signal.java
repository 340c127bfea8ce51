/*
 * Subscription contract for a typed event with permanent or one-shot handlers.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal;

public interface Signal<T>
{
	public interface Handler<T>
	{
		void onDispatch(T data);
	}

	void add(Handler<T> l);

	void addOnce(Handler<T> l);

	void remove(Handler<T> l);

	void removeAll();


}
