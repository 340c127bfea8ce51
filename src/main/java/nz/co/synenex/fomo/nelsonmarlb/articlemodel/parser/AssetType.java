package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

/**
 * The kind of file an asset element names, from its type attribute.
 */
public enum AssetType
{
	/**
	 * The wire name, as written in the type attribute and returned by toString, so
	 * fromString(t.toString()) gives t back.
	 */
	RASTER("raster"), //$NON-NLS-1$
	PDF("pdf"), //$NON-NLS-1$
	HTML("html"); //$NON-NLS-1$

	private final String _name;

	private AssetType(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * Matches the wire name ignoring case; a missing type is RASTER, an unknown one throws
	 * IllegalArgumentException.
	 */
	public static AssetType fromString(String s)
	{
		// A missing attribute defaults to RASTER, the same default ContentStackAsset starts with.
		if (s == null)
			return RASTER;
		for (AssetType t : values())
		{
			if (t._name.equalsIgnoreCase(s))
				return t;
		}
		throw new IllegalArgumentException("Unknown asset type " + s); //$NON-NLS-1$
	}
}
