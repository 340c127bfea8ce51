/*
 * A LinearLayout that takes the drawer's theme style, applying the descriptor's background color
 * and background opacity and leaving anything unset untouched.
 */
package nz.co.synenex.fomo.nelsonmarlb.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

public class ChromeDrawerContainer extends LinearLayout implements ChromeView {

    public ChromeDrawerContainer(Context context) {
        super(context);
    }

    public ChromeDrawerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null descriptor or null fields leave the layout as inflated; opacity goes to setAlpha,
     * which fades the children too.
     */
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null) {
            if (ccsd.backgroundColor != null) {
                setBackgroundColor(ccsd.backgroundColor);
            }
            if (ccsd.backgroundOpacity != null) {
                setAlpha(ccsd.backgroundOpacity);
            }
        }
    }
}
