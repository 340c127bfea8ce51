/*
 * Lists the overlay kinds, each tied to the lowercase string that toString returns and fromString
 * matches.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

public enum OverlayType
{
	AD("ad"), //$NON-NLS-1$
	APPLICATION("application"), //$NON-NLS-1$
	AUDIO("audio"), //$NON-NLS-1$
	BUTTON("button"), //$NON-NLS-1$
	CONTAINER("container"), //$NON-NLS-1$
	HYPERLINK("hyperlink"), //$NON-NLS-1$
	IMAGE("image"), //$NON-NLS-1$
	IMAGE_PAN("imagepan"), //$NON-NLS-1$
	IMAGE_SEQUENCE("360"), //$NON-NLS-1$
	PANORAMA("panorama"), //$NON-NLS-1$
	SCROLLABLE_FRAME("scrollable frame"), //$NON-NLS-1$
	SLIDESHOW("slideshow"), //$NON-NLS-1$
	VIDEO("video"), //$NON-NLS-1$
	WEBVIEW("webview"); //$NON-NLS-1$

	private String _name;

	private OverlayType(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * Scans all values and compares by exact, case-sensitive equality: "360" gives IMAGE_SEQUENCE,
	 * while "Video" is rejected. Null or unmatched input throws IllegalArgumentException instead
	 * of returning null.
	 */
	public static OverlayType fromString(String s)
	{
		if (s != null)
		{
			for (OverlayType t : OverlayType.values())
			{
				if (s.equals(t.toString()))
				{
					return t;
				}
			}
		}

		throw new IllegalArgumentException("Unknown overlay type"); //$NON-NLS-1$
	}
}
