/*
 * Wraps one bitmap with a reference count that starts at 1, plus viewport, draw-rect and scaling
 * data for drawing. When release brings the count to zero, the bitmap goes back to the pool with
 * its decode options, which decide whether it is pooled or recycled, or is recycled directly when
 * there is no pool. The wrapper then holds null.
 */
package nz.co.synenex.fomo.nelsonmarlb.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class RefCountedBitmap {
	private int _referenceCount;
	private Bitmap _bitmap;
	private android.graphics.BitmapFactory.Options _options;
	private Rect _viewport;
	private Rect _drawRect;
	private float _scalingFactor; 
	
	private final BitmapPool _pool;

	public RefCountedBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options, BitmapPool pool) {
		_referenceCount = 1;
		_viewport = null;
		_drawRect = null;
		_scalingFactor = 1.0f;
		
		if (bitmap == null) {
			throw new NullPointerException("Must pass in a non-null bitmap!");
		}
		_bitmap = bitmap;
		_options = options;
		_pool = pool;
	}

	public synchronized Bitmap getBitmap() {
		return _bitmap;
	}

	public synchronized void release() {
		// Releasing again after the count reaches zero throws instead of being ignored.
		if (_referenceCount == 0) {
			throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
		}

		_referenceCount--;

		// _bitmap is null after toPdf, so releasing the source wrapper then leaves the bitmap
		// alone.
		if (_referenceCount == 0 && _bitmap != null) {
			if (_pool != null) {
				_pool.returnBitmap(_bitmap, _options);
			} else {
				_bitmap.recycle();
			}

			_bitmap = null;
		}
	}

	public void setOptions(android.graphics.BitmapFactory.Options options) {
		_options = options;
	}

	public void setViewport(Rect viewport) {
		_viewport = viewport;
	}
	
	public Rect getViewport() {
		return _viewport;
	}
	
	public void setDrawRect(Rect drawRect) {
		_drawRect = drawRect;
	}
	
	public Rect getDrawRect() {
		return _drawRect;
	}
	
	public void setScalingFactor(float scalingFactor) {
		_scalingFactor = scalingFactor;
	}
	
	public float getScalingFactor() {
		return _scalingFactor;
	}

	/**
	 * Moves the bitmap and its drawing data into a new PDF wrapper whose count starts at 1; this
	 * wrapper loses its bitmap, so only the new one returns it to the pool.
	 */
	public RefCountedPdfBitmap toPdf() {
		final RefCountedPdfBitmap refPdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
		refPdfBitmap.setScalingFactor(_scalingFactor);
		refPdfBitmap.setViewport(_viewport);
		refPdfBitmap.setDrawRect(_drawRect);
		_bitmap = null;
		return refPdfBitmap;
	}
}
