package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * How a PDF crop box is fitted into its window: keeping its aspect ratio (ISOMORPHIC), stretched
 * to fill (ANISOMORPHIC), or not fitted at all, drawn at the zoom level (NONE).
 */
public enum ScalingBehavior
{
	/**
	 * fromString ignores case, so "Isomorphic" matches ISOMORPHIC. Any other name, such as "fit",
	 * gives null.
	 */
	ISOMORPHIC("isomorphic"), //$NON-NLS-1$
	ANISOMORPHIC("anisomorphic"), //$NON-NLS-1$
	NONE("none"); //$NON-NLS-1$

	private final String _name;

	private ScalingBehavior(String name)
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
	public static ScalingBehavior fromString(String s)
	{
		for (ScalingBehavior t : values())
		{
			if (t._name.equalsIgnoreCase(s))
				return t;
		}
		return null;
	}
}
