package nz.co.synenex.fomo.nelsonmarlb.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns a cache key into a file name: the hex SHA-256 of the key's disk cache bytes. Pinned
 * thumbnails are stored and looked up under these names.
 */
@Singleton
public class DpsSafeKeyGenerator {

    /**
     * Holds up to 1000 names and drops the least recently used; a miss only costs one more digest.
     */
    private final LruCache<Key, String> _safeKeys = new LruCache<>(1000);

    @Inject
    public DpsSafeKeyGenerator() {
    }

    public String getSafeKey(Key key) {
        String safeKey;
        synchronized (_safeKeys) {
            safeKey = _safeKeys.get(key);
        }
        // Two threads that miss together both compute the same name. The second put stores an
        // equal value, so the digest runs outside the lock.
        if (safeKey == null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                // A SHA-256 digest is 32 bytes, so every name is 64 hex characters.
                safeKey = Util.sha256BytesToHex(messageDigest.digest());
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                throw new IllegalStateException("Cannot make a safe key for " + key, e);
            }
            synchronized (_safeKeys) {
                _safeKeys.put(key, safeKey);
            }
        }
        return safeKey;
    }
}
