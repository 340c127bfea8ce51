/*
 * A plain View used as a drawer divider, which either hides itself or takes the style's secondary
 * color and secondary opacity.
 */
package nz.co.synenex.fomo.nelsonmarlb.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

public class ChromeDrawerDivider extends View implements ChromeView {

    public ChromeDrawerDivider(Context context) {
        super(context);
    }

    public ChromeDrawerDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null) {
            // A bar style of 0 makes the divider INVISIBLE, which keeps its layout space; this
            // check wins over any secondary color.
            if (ccsd.barStyle != null && ccsd.barStyle == 0) {
                this.setVisibility(INVISIBLE);
            } else if (ccsd.secondaryColor != null) {
				setBackgroundColor(ccsd.secondaryColor);
				// Opacity is applied only together with a secondary color; an opacity with no
				// color changes nothing.
				if (ccsd.secondaryOpacity != null) {
					setAlpha(ccsd.secondaryOpacity);
                }
			}
		}
	}
}
