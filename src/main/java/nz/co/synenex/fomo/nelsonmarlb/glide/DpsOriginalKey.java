/*
 * Glide cache key made of an id string and a signature key. Equality, hashing and the disk cache
 * digest each combine both parts, so two keys match only when the id and the signature both match.
 */
package nz.co.synenex.fomo.nelsonmarlb.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class DpsOriginalKey implements Key {
    private final String id;
    private final Key signature;

    public DpsOriginalKey(String id, Key signature) {
        this.id = id;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DpsOriginalKey that = (DpsOriginalKey) o;

        if (!id.equals(that.id)) {
            return false;
        }
        return signature.equals(that.signature);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        // Standard 31-multiplier combination of the two hash codes.
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // The id's UTF-8 bytes go into the digest before the signature, so that order fixes the
        // resulting key.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }
}
