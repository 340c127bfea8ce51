/*
 * Map key for BitmapPool pairing a dimension with a bitmap config; two keys are equal when their
 * configs are the same constant and their dimensions are equal by Dimension.equals.
 */
package nz.co.synenex.fomo.nelsonmarlb.image;

import android.graphics.Bitmap;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;

public class BitmapPoolKey {
	private final Dimension _dimension;
	private final Bitmap.Config _config;

	public BitmapPoolKey(Dimension dimension, Bitmap.Config config) {
		_dimension = dimension;
		_config = config;
	}

	public Dimension getDimension() {
		return _dimension;
	}

	public Bitmap.Config getConfig() {
		return _config;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = true;

		if (!(o instanceof BitmapPoolKey)) {
			equal = false;
		} else {
			BitmapPoolKey rhs = (BitmapPoolKey) o;
			if (rhs != this) {
				if (_config != rhs._config) {
					equal = false;
				} else if (!_dimension.equals(rhs._dimension)) {
					equal = false;
				}
			}
		}

		return equal;
	}

	@Override
	public int hashCode() {
		// All ARGB_8888 keys share one hash whatever their size, so equals alone tells those sizes
		// apart; other configs add the dimension's hash.
		return _config == Bitmap.Config.ARGB_8888 ? 2738 * 2 : 2738 + _dimension.hashCode();
	}
}
