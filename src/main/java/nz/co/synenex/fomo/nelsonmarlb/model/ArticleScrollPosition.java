package nz.co.synenex.fomo.nelsonmarlb.model;

/**
 * Where a reader is in an article: either a pixel offset in the unscaled content with the scale
 * it was taken at (HTML articles), or a tile index with a fraction into that tile, or a
 * percentage through the whole article that the viewer turns into pixels against the article's
 * layout.
 */
public class ArticleScrollPosition extends ScrollPosition {
	private static final long serialVersionUID = 1L;

	public enum ScrollPositionOptions {
		NONE,
		/**
		 * The pixel offset must be worked out again from the tiles.
		 */
		FORCE_RECALCULATE_PIXELOFFSET
	}

	private final int _pixelOffset;
	private final float _scaleFactor;
	private final int _focusIndex;
	/**
	 * A fraction into the tile, or a percentage through the article when _isPercentage is set.
	 */
	private final double _fractionOffset;
	private final boolean _isPercentage;
	private final ScrollPositionOptions _options;

	/**
	 * A pixel offset into the unscaled content, taken at the given scale.
	 */
	public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
		_pixelOffset = pixelOffset;
		_scaleFactor = scaleFactor;
		_focusIndex = 0;
		_fractionOffset = 0d;
		_isPercentage = false;
		_options = ScrollPositionOptions.NONE;
	}

	/**
	 * A tile index with a fraction (0 to 1) into that tile, or, with isPercentage, a percentage
	 * (0 to 100) through the whole article; the scale is unknown (NaN).
	 */
	public ArticleScrollPosition(int focusIndex, double fractionOffset, boolean isPercentage, ScrollPositionOptions options) {
		_pixelOffset = 0;
		// NaN marks the scale as unknown. equals uses Float.compare, which treats NaN as equal to
		// NaN, so two such positions can still be equal.
		_scaleFactor = Float.NaN;
		_focusIndex = focusIndex;
		_fractionOffset = fractionOffset;
		_isPercentage = isPercentage;
		_options = options;
	}

	public int getPixelOffset() {
		return _pixelOffset;
	}

	public float getScaleFactor() {
		return _scaleFactor;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	public double getFractionOffset() {
		return _fractionOffset;
	}

	public boolean isPercentage() {
		return _isPercentage;
	}

	public ScrollPositionOptions getOptions() {
		return _options;
	}

	@Override
	public boolean isValid() {
		// Only the percentage form has an upper bound: a percentage of 150 is invalid, while a
		// tile fraction of 1.5 passes.
		return _pixelOffset >= 0 && _focusIndex >= 0 && _fractionOffset >= 0
				&& (!_isPercentage || _fractionOffset <= 100);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ArticleScrollPosition)) {
			return false;
		}
		ArticleScrollPosition other = (ArticleScrollPosition) obj;
		return _pixelOffset == other._pixelOffset
				&& Float.compare(_scaleFactor, other._scaleFactor) == 0
				&& _focusIndex == other._focusIndex
				&& Double.compare(_fractionOffset, other._fractionOffset) == 0
				&& _isPercentage == other._isPercentage
				&& _options == other._options;
	}

	@Override
	public int hashCode() {
		// Scale, fraction and options are left out. Positions that are equal still hash alike;
		// only collisions increase.
		return 31 * (31 * _pixelOffset + _focusIndex) + (_isPercentage ? 1 : 0);
	}

	/**
	 * Equal when both are on the same page (tile); moving within a page does not count.
	 */
	@Override
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		// Pixel-offset positions all have focusIndex 0, so any two of them count as the same page
		// here.
		return other instanceof ArticleScrollPosition
				&& _focusIndex == ((ArticleScrollPosition) other)._focusIndex
				&& _isPercentage == ((ArticleScrollPosition) other)._isPercentage;
	}

	@Override
	public String toString() {
		return String.format("%s: pixelOffset: %d, scale: %s, focus: %d, fraction: %s, percentage: %s, options: %s",
				getClass().getSimpleName(), _pixelOffset, _scaleFactor, _focusIndex, _fractionOffset, _isPercentage, _options);
	}
}
