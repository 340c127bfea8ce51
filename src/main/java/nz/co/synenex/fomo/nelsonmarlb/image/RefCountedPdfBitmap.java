/*
 * Extends RefCountedBitmap with a crop box, a source rectangle and a rendered-duration value, all
 * unset (null or 0) at construction, while releasing and pooling behave as in the parent.
 */
package nz.co.synenex.fomo.nelsonmarlb.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap {

	private Rect _cropBox;
	private Rect _sourceRect;
	
	private long _renderedDur;

	public RefCountedPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options, BitmapPool pool) {
		super(bitmap, options, pool);
		_cropBox = null;
		_sourceRect = null;
		_renderedDur = 0;
	}
	
	public synchronized void setCropBox(Rect rect) {
		_cropBox = rect;
	}

	public synchronized Rect getCropBox() {
		return _cropBox;
	}

	public synchronized void setSourceRect(Rect rect) {
		_sourceRect = rect;
	}
}
