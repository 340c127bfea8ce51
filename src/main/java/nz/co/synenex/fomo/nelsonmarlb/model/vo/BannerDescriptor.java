/*
 * Adds a single tap action string to the shared content fields of a banner.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

public class BannerDescriptor extends ContentDescriptor {
    public String tapAction = null;
}
