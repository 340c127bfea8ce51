/*
 * An immutable record of one property change on an object, holding the property name, the old and
 * new values and an optional origin. The createList helpers wrap a single record in a new list for
 * callers that take changes as lists.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T>
{
	private final T _changedObject;
	private final String _propertyName;
	private final Object _oldValue;
	private final Object _newValue;
	private final Object _origin;

	public static <T> List<PropertyChange<T>> createList(final T changedObject,
			final String propertyName, final Object oldValue, final Object newValue)
	{
		// Delegates with a null origin, so getOrigin returns null for changes built this way.
		return createList(changedObject, propertyName, oldValue, newValue, null);
	}

	public static <T> List<PropertyChange<T>> createList(final T changedObject,
			final String propertyName, final Object oldValue, final Object newValue,
			final Object origin)
	{
		// Each call returns a new ArrayList, so callers may add further changes to it.
		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();

		changeList.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue, origin));

		return changeList;
	}

	public PropertyChange(final T changedObject, final String propertyName, final Object oldValue,
			final Object newValue, final Object origin)
	{
		_changedObject = changedObject;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
		_origin = origin;
	}

	public String getPropertyName()
	{
		return _propertyName;
	}

	public Object getOldValue()
	{
		return _oldValue;
	}

	public Object getNewValue()
	{
		return _newValue;
	}

	public Object getOrigin()
	{
		return _origin;
	}
}
