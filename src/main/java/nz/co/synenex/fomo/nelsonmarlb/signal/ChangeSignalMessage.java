/*
 * A signal message that carries a new value together with the value it replaced.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T>
{
	private T _oldValue;

	public ChangeSignalMessage(final T oldValue, final T newValue, final Object sender)
	{
		super(newValue, sender);

		_oldValue = oldValue;
	}
}
