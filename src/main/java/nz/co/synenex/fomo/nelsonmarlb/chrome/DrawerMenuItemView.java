package nz.co.synenex.fomo.nelsonmarlb.chrome;

import android.content.Context;
import android.util.AttributeSet;

import nz.co.synenex.fomo.nelsonmarlb.utils.ColorUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

/**
 * One drawer row. Selected, it takes the style's selection colour and highlighted font;
 * deselected, the style's background colour and plain font. The given default colour stands in
 * where the style has none.
 */
public class DrawerMenuItemView extends ChromeTextView {

    /**
     * Kept here because ChromeTextView's copy is private and this class reads it on selection
     * changes.
     */
    private ChromeStyleDescriptor _styleDescriptor = null;

    public DrawerMenuItemView(Context context) {
        super(context);
    }

    public DrawerMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A style set while the row is deselected also colours its background at once.
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _styleDescriptor = ccsd;
        super.setCustomStyle(ccsd, fontUtils);
        // A selected row keeps its selection colour.
        if (ccsd != null && ccsd.backgroundColor != null && getTextType() == TYPE_NORMAL) {
            setBackgroundColor(ccsd.backgroundColor);
        }
    }

    public void setSelectedWithDefault(int defaultColor) {
        int color = defaultColor;
        if (_styleDescriptor != null && _styleDescriptor.selectionColor != null) {
            color = _styleDescriptor.selectionColor;
            // The opacity applies only to the style's selection colour, never to defaultColor.
            if (_styleDescriptor.selectionOpacity != null) {
                color = ColorUtils.setAlpha(color, _styleDescriptor.selectionOpacity);
            }
        }
        setBackgroundColor(color);
        // Set after the background so that the restyle picks the highlighted font.
        setTextType(TYPE_HIGHLIGHT);
    }

    public void setDeselectedWithDefault(int defaultColor) {
        int color = defaultColor;
        if (_styleDescriptor != null && _styleDescriptor.backgroundColor != null) {
            color = _styleDescriptor.backgroundColor;
        }
        setBackgroundColor(color);
        setTextType(TYPE_NORMAL);
    }
}
