package nz.co.synenex.fomo.nelsonmarlb.utils;

/**
 * Decides whether a modification key may change the implementing object.
 */
public interface KeyValidator {

    /**
     * Whether the given key currently authorises a change to this object.
     */
    boolean validateKey(ModificationKey key);
}
