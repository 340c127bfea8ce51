package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * An immutable width and height in pixels. Equal sizes are equal values, so a Dimension can key a
 * map.
 */
public final class Dimension
{
	public final int width;

	public final int height;

	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * True when the size has no area, for example 0x768.
	 */
	public boolean isNull()
	{
		// isNull and isValid differ for negative sides: -1x5 is neither null nor valid.
		return width == 0 || height == 0;
	}

	/**
	 * True when both sides are positive, so a bitmap of this size can be made.
	 */
	public boolean isValid()
	{
		return width > 0 && height > 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Dimension))
			return false;
		Dimension other = (Dimension) o;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals. For example, 1024x768 hashes to 31*1024+768 = 32512.
		return 31 * width + height;
	}

	@Override
	public String toString()
	{
		return width + "x" + height; //$NON-NLS-1$
	}
}
