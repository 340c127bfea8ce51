package nz.co.synenex.fomo.nelsonmarlb.chrome;

import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

/**
 * A view that styles itself from a chrome style descriptor. ChromeCustomization.registerViews hands
 * each registered view the style of its view type.
 */
public interface ChromeView {

    /**
     * Implementations here accept null and then leave their look unchanged.
     */
    void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils);
}
