package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * How an article's tiles are laid out: one below the other, or side by side.
 */
public enum LayoutType
{
	/**
	 * Wire names are lower case, but fromString also accepts "Vertical".
	 */
	VERTICAL("vertical"), //$NON-NLS-1$
	HORIZONTAL("horizontal"); //$NON-NLS-1$

	private final String _name;

	private LayoutType(String name)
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
	public static LayoutType fromString(String s)
	{
		for (LayoutType t : values())
		{
			if (t._name.equalsIgnoreCase(s))
				return t;
		}
		return null;
	}
}
