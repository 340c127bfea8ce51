package nz.co.synenex.fomo.nelsonmarlb.utils;

/**
 * Token that authorises changes to a model object. Keys are compared by identity: an owner hands
 * its current key to the running state-changing operation and replaces it when that operation
 * completes, so an old key stops being valid.
 */
public final class ModificationKey {
}
