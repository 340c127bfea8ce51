package nz.co.synenex.fomo.nelsonmarlb.glide;

import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Glide's disk cache, kept as one instance that code outside Glide can read, so pinning can copy
 * images Glide has already fetched.
 */
public class DpsDiskLruCacheWrapper extends DiskLruCacheWrapper {

    /**
     * Guarded by the class lock through the synchronized get methods and never cleared, so the
     * first directory and size last for the whole process.
     */
    private static DpsDiskLruCacheWrapper _wrapper = null;

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        super(directory, maxSize);
    }

    /**
     * Returns the cache, making it on the first call; later calls return the same cache whatever
     * they pass.
     */
    public static synchronized DpsDiskLruCacheWrapper get(File directory, int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    /**
     * Returns the cache, or null while Glide has not made it yet.
     */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }
}
