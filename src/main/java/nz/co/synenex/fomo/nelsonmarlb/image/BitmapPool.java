/*
 * Pools mutable Android bitmaps by size and config so they can be reused instead of reallocated,
 * and hands them out wrapped in RefCountedBitmap objects whose final release calls returnBitmap.
 * getBitmap first reuses a pooled bitmap with the exact key. Otherwise it allocates when estimated
 * memory stays under a drain threshold, and drains the whole pool when it does not. Returned
 * full-scale bitmaps are kept in per-key BitmapPoolList entries, and trim evicts from the least
 * recently accessed list once retained bytes reach a cap. Bitmaps currently handed out are tracked
 * weakly for byte-count logging, and every public method is synchronized on the pool.
 */
package nz.co.synenex.fomo.nelsonmarlb.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;

@Singleton
public class BitmapPool {
	/**
	 * Idle pooled bitmaps grouped by exact dimension and config; lists that become empty stay in
	 * the map until drain clears it.
	 */
	private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap;
	/**
	 * Bitmaps wrapped and handed out but not yet returned; weak keys let a bitmap dropped without
	 * release disappear from the set instead of being held here.
	 */
	private final Set<Bitmap> _weakReferencedBitmapSet;
	private int _maxMemoryUsage;
	/**
	 * Running byte total of pooled bitmaps: raised on return, lowered on reuse and eviction, reset
	 * by drain and resynced at the end of trim.
	 */
	private int _curMemoryRetained;
	private final int _maxMemoryBeforeBitmapPoolDrain;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	BitmapUtils _bitmapUtils;

	@Inject
	public BitmapPool() {
		// Injection must run before the lines below, because both memory limits are computed from
		// _deviceUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();
		_weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
		_maxMemoryUsage = 0;
		_curMemoryRetained = 0;
		// getMaxMemory is scaled by 1024*1024 as megabytes, so a value of 64 gives a drain
		// threshold of 0.8 × 67,108,864 ≈ 53,687,091 bytes.
		_maxMemoryBeforeBitmapPoolDrain = (int)(_deviceUtils.getMaxMemory() * 1024 * 1024 * .80f);
		
		// Half of the same figure caps retained bytes: 64 gives 33,554,432 bytes.
		_maxMemoryUsage = (_deviceUtils.getMaxMemory() * 1024 * 1024) / 2;
	}

	/**
	 * Returns null when enforceMaxMemoryBeforeDrain is true and the drain did not free enough
	 * room, or when the dimension is invalid or allocation fails; with the flag false, a bitmap is
	 * allocated after the drain regardless of the limit.
	 */
	public synchronized RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config config, boolean enforceMaxMemoryBeforeDrain) {
		RefCountedBitmap refBitmap = null;
		BitmapPoolKey key = new BitmapPoolKey(dimension, config);
		BitmapPoolList list = _retainedBitmapMap.get(key);
		
		Bitmap bitmap = null;

		if (list != null) {
			bitmap = list.getBitmap();
		}

		if (bitmap != null) {
			// The reused bitmap leaves the pool, so its bytes no longer count as retained.
			_curMemoryRetained -= bitmap.getByteCount();
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", dimension.width, dimension.height, enforceMaxMemoryBeforeDrain, config);
			refBitmap = createRefCountedBitmap(bitmap, null, false);
		} else {
			if (this.canCreateBitmap(dimension, config)) {
				DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, enforceMaxMemoryBeforeDrain, config);
				refBitmap = createBitmap(dimension, config);
			} else {
				// Memory is short, so every pooled bitmap is recycled before the second attempt.
				drain();
				if (enforceMaxMemoryBeforeDrain) {
					if (this.canCreateBitmap(dimension, config)) {
						DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, enforceMaxMemoryBeforeDrain, config);
						refBitmap = createBitmap(dimension, config);
					}
				} else {
					refBitmap = createBitmap(dimension, config);
				}
			}
		}
		return refBitmap;
	}

	/**
	 * True only when a pooled bitmap with this exact key is waiting; it does not consider whether
	 * a new one could be allocated.
	 */
	public synchronized boolean canGetBitmap(Dimension dimension, Bitmap.Config config) {
		BitmapPoolKey key = new BitmapPoolKey(dimension, config);
		BitmapPoolList list = _retainedBitmapMap.get(key);
		return list == null ? false : !list.isEmpty();
	}

	public synchronized boolean canCreateBitmap(Dimension dimension, Bitmap.Config config) {
		boolean retval = false;
		int currentMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
		// Current usage plus the estimated size of the new bitmap must not exceed the 80%
		// threshold; the pool's own byte counts are only logged.
		if(currentMemoryUsage + _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config) <= _maxMemoryBeforeBitmapPoolDrain) {
			retval = true;
		}
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", retval, currentMemoryUsage, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(), getRetainedBitmapByteCount());
		return retval;
	}

	public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
		return canCreateBitmap(new Dimension(width, height), config);
	}

	public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		// Any non-null bitmap is wrapped here, and the PDF path below takes only full-scale
		// ones. Callers get null only for a null bitmap.
		return bitmap == null ? null : createRefCountedBitmap(bitmap, options, false);
	}

	public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		// Only full-scale decodes (inSampleSize 1) are wrapped, and options must be non-null
		// whenever bitmap is, since its inSampleSize is read; the cast holds because pdf=true
		// builds a RefCountedPdfBitmap.
		return bitmap == null || options.inSampleSize != 1 ? null : (RefCountedPdfBitmap)createRefCountedBitmap(bitmap, options, true);
	}

	/**
	 * Returns true only when the bitmap is kept for reuse; otherwise it is recycled here, and in
	 * both cases the caller gives the bitmap up.
	 */
	public synchronized boolean returnBitmap(Bitmap bitmap, BitmapFactory.Options options) {

		boolean returned = false;
		if (bitmap == null || !bitmap.isMutable()) {
			throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
		}

		Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());
		// An untracked bitmap is still accepted; the warning only flags one this pool did not hand
		// out or already took back.
		if (!removeWeakReferencedBitmap(bitmap)) {
			DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool", dimension.width, dimension.height, bitmap.getConfig());
		}

		// Null options or a sampled decode (inSampleSize other than 1) means the bitmap is
		// recycled instead of pooled.
		if (options != null && options.inSampleSize == 1) {
			BitmapPoolKey key = new BitmapPoolKey(dimension, bitmap.getConfig());
			BitmapPoolList list = _retainedBitmapMap.get(key);
			if (list == null) {
				list = new BitmapPoolList();
				_retainedBitmapMap.put(key, list);
			}
			int byteCount = bitmap.getByteCount();
			// A single bitmap larger than the whole retention cap is recycled directly instead of
			// being pooled.
			if (byteCount > _maxMemoryUsage) {
				DpsLog.d(DpsLogCategory.BITMAP_POOLING,"Discarding bitmap that is larger than the maximum pool size.");
		        bitmap.recycle();
		    } else {
				list.returnBitmap(bitmap);
				_curMemoryRetained += byteCount;
				// Evicts from older lists if this return pushed retained bytes to the cap.
				trim();
	
				DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", dimension.width, dimension.height, bitmap.getConfig());
				returned = true;
		    }
		} else {
			bitmap.recycle();
		}
		return returned;
	}

	/**
	 * Recycles every pooled bitmap and forgets all keys, leaving handed-out bitmaps untouched;
	 * returns the bytes freed, 0 for an empty pool.
	 */
	public synchronized int drain() {
		int bytesDrained = 0;
		for (Map.Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet()) {
			BitmapPoolKey key = entry.getKey();
			BitmapPoolList list = entry.getValue();
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width, key.getDimension().height, key.getConfig());
			bytesDrained += list.drain();
		}
		
		// Hint to the GC that we are not referencing the bitmaps anymore
		if(bytesDrained > 0) {
			System.gc();
		}

		// The map is cleared after the loop rather than during it, and the counter is reset to
		// match.
		_retainedBitmapMap.clear();
		_curMemoryRetained = 0;

		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", bytesDrained);

		return bytesDrained;
	}

	public synchronized int getRetainedBitmapByteCount() {
		int bytesRetained = 0;
		for (BitmapPoolList list : _retainedBitmapMap.values()) {
			bytesRetained += list.getByteCount();
		}
		return bytesRetained;
	}

	public synchronized void releaseResources() {
	
		// A GC is requested once either way: inside drain when bytes were freed, here otherwise.
		int drained = drain();
		
		if(drained == 0) {
			// drain() only requests a GC when it freed something
			System.gc();
		}
		
		// Bytes still held by bitmaps handed out and not returned, used for the log only.
		int weakReferencedBytes = 0;
		for (Bitmap weakRefBmp : _weakReferencedBitmapSet) {
			weakReferencedBytes += weakRefBmp.getByteCount();
		}
		
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", drained, weakReferencedBytes);
	}

	/**
	 * Every wrapper is built here, so every handed-out bitmap enters the weak set; missing options
	 * are replaced by createOptionsToRecycle with a sample size of 1.
	 */
	private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, boolean pdf) {
		
		RefCountedBitmap refBitmap;
		
		if(pdf) {
			refBitmap = new RefCountedPdfBitmap(bitmap,(options == null ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options), this);
		} else {
			refBitmap = new RefCountedBitmap(bitmap,(options == null ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options), this);
		}
		
		_weakReferencedBitmapSet.add(bitmap);
		return refBitmap;
	}

	private synchronized boolean removeWeakReferencedBitmap(Bitmap bmp) {
		return _weakReferencedBitmapSet.remove(bmp);
	}

	private synchronized RefCountedBitmap createBitmap(Dimension dimension, Bitmap.Config config) {
		RefCountedBitmap bitmap = null;
		// Invalid dimensions give null instead of reaching Bitmap.createBitmap.
		if (!dimension.isValid()) {
			DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
		} else {
			Bitmap bmp = Bitmap.createBitmap(dimension.width, dimension.height, config);

			if (bmp != null) {
				DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", dimension.width, dimension.height, config);

				bitmap = createRefCountedBitmap(bmp, null, false);
			} else {
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
			}
		}

		return bitmap;
	}

	/**
	 * Example: with a cap of 32 MiB and 34 MiB retained, bytesToBeTrimmed is 2 MiB. The least
	 * recently accessed list recycles whole bitmaps until at least 2 MiB are gone, and the loop
	 * repeats while retained bytes stay above the cap or until no non-empty list remains.
	 */
	private synchronized void trim() {
		if (_curMemoryRetained >= _maxMemoryUsage) {
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage );

			do {
				BitmapPoolList list = getBitmapListToBeTrimmed();
				if(list == null) {
					break;
				}
				int bytesToBeTrimmed = _curMemoryRetained - _maxMemoryUsage;
				int bytesTrimmed = list.trim(bytesToBeTrimmed);
				_curMemoryRetained -= bytesTrimmed;
			} while (_curMemoryRetained > _maxMemoryUsage);

			// List trims can overshoot the request, so the counter is recomputed from the bytes
			// actually pooled.
			_curMemoryRetained = getRetainedBitmapByteCount();
		}
	}

	/**
	 * Returns the non-empty list with the earliest last-access time, or null when all are empty;
	 * on a tie the list found first in map order is kept.
	 */
	private synchronized BitmapPoolList getBitmapListToBeTrimmed() {
		BitmapPoolList res = null;

		for (BitmapPoolList list : _retainedBitmapMap.values()) {
			if (res == null && !list.isEmpty()) {
				res = list;
			} else if (!list.isEmpty() && list.getLastAccessTime().before(res.getLastAccessTime())) {
				res = list;
			}
		}

		return res;
	}

	/**
	 * Sums bitmaps handed out and not yet returned; used only by the canCreateBitmap log.
	 */
	private synchronized int getInUseBitmapByteCount() {
		int bytesInUse = 0;
		for (Bitmap weakRefBmp : _weakReferencedBitmapSet) {
			bytesInUse += weakRefBmp.getByteCount();
		}

		return bytesInUse;
	}
}
