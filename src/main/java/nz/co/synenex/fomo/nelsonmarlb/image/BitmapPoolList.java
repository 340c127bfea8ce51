/*
 * Holds the idle bitmaps for one pool key as a stack: returns push to the front and getBitmap
 * takes from the front, so the most recently returned bitmap is reused first. Each successful get
 * or return stamps the last-access time that BitmapPool uses to pick which list to trim.
 */
package nz.co.synenex.fomo.nelsonmarlb.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapPoolList {
	private Time _lastAccessTime;
	private List<Bitmap> _bitmaps;

	public BitmapPoolList() {
		_lastAccessTime = new Time();
		_lastAccessTime.setToNow();
		_bitmaps = new ArrayList<Bitmap>();
	}

	public synchronized Bitmap getBitmap() {
		Bitmap bitmap = _bitmaps.size() > 0 ? _bitmaps.remove(0) : null;

		if (bitmap != null) {
			_lastAccessTime.setToNow();
		}

		return bitmap;
	}

	public synchronized boolean returnBitmap(Bitmap bitmap) {
		boolean returned = false;
		if (bitmap != null) {
			if (!bitmap.isMutable()) {
				throw new IllegalArgumentException("Bitmap must be mutable!");
			}

			// Clearing to transparent (0) means the next user starts from a blank bitmap.
			bitmap.eraseColor(0);
			_bitmaps.add(0, bitmap);
			_lastAccessTime.setToNow();
			returned = true;
		}

		return returned;
	}

	/**
	 * Returns the live Time object, which later gets and returns update in place.
	 */
	public Time getLastAccessTime() {
		return _lastAccessTime;
	}

	public synchronized int drain() {
		int bytesDrained = 0;

		Iterator<Bitmap> iterator = _bitmaps.iterator();

		while (iterator.hasNext()) {
			Bitmap bitmap = iterator.next();
			bytesDrained += bitmap.getByteCount();
			bitmap.recycle();
			iterator.remove();
		}

		_bitmaps.clear();

		return bytesDrained;
	}

	/**
	 * Recycles whole bitmaps from the front until at least the requested bytes are freed, so it
	 * can overshoot; the check follows each removal, so a request of 0 still recycles one bitmap
	 * if any remain.
	 */
	public synchronized int trim(int bytes) {
		int bytesTrimmed = 0;
		Iterator<Bitmap> iterator = _bitmaps.iterator();

		while (iterator.hasNext()) {
			Bitmap bitmap = iterator.next();
			bytesTrimmed += bitmap.getByteCount();
			bitmap.recycle();
			iterator.remove();

			if (bytesTrimmed >= bytes) {
				break;
			}
		}

		return bytesTrimmed;
	}

	public synchronized int getByteCount() {
		int bytesAvailable = 0;
		Iterator<Bitmap> iterator = _bitmaps.iterator();

		while (iterator.hasNext()) {
			bytesAvailable += iterator.next().getByteCount();
		}

		return bytesAvailable;
	}

	/**
	 * @return true if it is empty, false otherwise.
	 */

	public synchronized boolean isEmpty() {
		return _bitmaps.isEmpty();
	}
}
