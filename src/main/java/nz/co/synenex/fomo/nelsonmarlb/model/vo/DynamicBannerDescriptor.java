/*
 * A banner that takes the dynamic content fields and adds nothing of its own. It does not extend
 * BannerDescriptor, so it has no tapAction.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

public class DynamicBannerDescriptor extends DynamicContentDescriptor {
}
