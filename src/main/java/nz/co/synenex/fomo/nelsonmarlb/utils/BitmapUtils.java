/*
 * Helpers for decoding bitmaps into reused memory and for estimating a bitmap's byte size from its
 * dimensions and pixel config.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {

	@Inject
	public BitmapUtils() {
	}

	/**
	 * Create options object for re-use and set the recycle bitmap
	 */
	public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inBitmap = bitmapToRecycle;
		options.inSampleSize = inSampleSize;
		// inMutable makes the decoded bitmap mutable, so it can itself serve as inBitmap for a
		// later decode; an inSampleSize of 2 decodes at half width and height.
		options.inMutable = true;

		return options;
	}

	/**
	 * Estimated size of an ARGB_8888 bitmap
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height) {
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}

	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config bitmapConfig) {
		// E.g. 1080 x 1920 in ARGB_8888 gives 1080*1920*4 = 8,294,400 bytes; the product uses int
		// arithmetic.
		return width * height * getBytesPerPixel(bitmapConfig);
	}

	public int getBytesPerPixel(Bitmap.Config config) {		
		int multiplier;
		
		switch(config) {
		case ARGB_4444:
			// ARGB_4444 is counted as 4 bytes per pixel from KitKat on and as 2 before; any config
			// not listed, such as HARDWARE, throws.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				multiplier = 4;
			}
			else {
				multiplier = 2;
			}
			break;
		case ARGB_8888:
			multiplier = 4;
			break;
		case RGB_565:
			multiplier = 2;
			break;
		case ALPHA_8:
			multiplier = 1;
			break;
		default:
			throw new IllegalArgumentException("Unsupported config: " + config);
		}

		return multiplier;
	}

}
