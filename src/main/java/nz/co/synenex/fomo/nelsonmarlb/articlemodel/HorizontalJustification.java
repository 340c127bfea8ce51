package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * toString gives the wire name, not the constant name.
 */
public enum HorizontalJustification
{
	LEFT("left"), //$NON-NLS-1$
	CENTER("center"), //$NON-NLS-1$
	RIGHT("right"); //$NON-NLS-1$

	private final String _name;

	private HorizontalJustification(String name)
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
	public static HorizontalJustification fromString(String s)
	{
		for (HorizontalJustification t : values())
		{
			if (t._name.equalsIgnoreCase(s))
				return t;
		}
		return null;
	}
}
