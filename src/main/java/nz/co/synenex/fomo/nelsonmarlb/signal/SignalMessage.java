/*
 * Pairs a signal payload with the object that sent it; only the sender is exposed.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal;

public class SignalMessage<T>
{
	private T _data;
	private Object _sender;

	public SignalMessage(final T data, final Object sender)
	{
		_data = data;
		_sender = sender;
	}

	public Object getSender()
	{
		return _sender;
	}

}
