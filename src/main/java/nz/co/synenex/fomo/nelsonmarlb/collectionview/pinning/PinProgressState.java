/*
 * Names four stages a pin download can be in: none, paused, active or complete.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning;

public enum PinProgressState
{
    NONE,
    DOWNLOAD_PAUSED,
    DOWNLOAD_ACTIVE,
    DOWNLOAD_COMPLETE
}
