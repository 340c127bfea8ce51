package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * Runs action when an event of the given type fires on the overlay named by source, or on the
 * overlay holding the binding when source is null.
 */
public class OnEventOverlayBinding
{
	/**
	 * The wire names are camelCase, for example "doubleClick", though fromString ignores case.
	 */
	public enum Type
	{
		CLICK("click"), //$NON-NLS-1$
		DOUBLE_CLICK("doubleClick"), //$NON-NLS-1$
		LOAD("load"); //$NON-NLS-1$

		private final String _name;

		private Type(String name)
		{
			_name = name;
		}

		@Override
		public String toString()
		{
			return _name;
		}

		/**
		 * Matches the wire name ignoring case; null or an unknown name gives null.
		 */
		public static Type fromString(String s)
		{
			for (Type t : values())
			{
				if (t._name.equalsIgnoreCase(s))
					return t;
			}
			return null;
		}
	}

	public final Type type;

	public String source;

	/**
	 * A single action, a link, a sleep or a group of these.
	 */
	public BaseOverlayAction action;

	public OnEventOverlayBinding(Type type)
	{
		this.type = type;
	}
}
