package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * toString gives back the wire names top, center and bottom.
 */
public enum VerticalJustification
{
	TOP("top"), //$NON-NLS-1$
	CENTER("center"), //$NON-NLS-1$
	BOTTOM("bottom"); //$NON-NLS-1$

	private final String _name;

	private VerticalJustification(String name)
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
	public static VerticalJustification fromString(String s)
	{
		for (VerticalJustification t : values())
		{
			if (t._name.equalsIgnoreCase(s))
				return t;
		}
		return null;
	}
}
