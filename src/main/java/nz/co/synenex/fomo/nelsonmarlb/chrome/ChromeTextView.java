package nz.co.synenex.fomo.nelsonmarlb.chrome;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import nz.co.synenex.fomo.nelsonmarlb.utils.ColorUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

/**
 * A text view that takes its font from a style. The text type picks the font fields: the plain
 * ones for TYPE_NORMAL, the highlighted ones for TYPE_HIGHLIGHT. The background is left alone.
 */
public class ChromeTextView extends TextView implements ChromeView {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_HIGHLIGHT = 1;

    /**
     * Stays TYPE_NORMAL until setTextType changes it.
     */
    private int _textType = TYPE_NORMAL;
    private ChromeStyleDescriptor _styleDescriptor = null;
    private FontUtils _fontUtils = null;

    // The look from the layout, kept at the first styling so that a change of text type can fall
    // back to it where the style leaves a field out.
    private ColorStateList _defaultTextColors = null;
    private Typeface _defaultTypeface = null;

    public ChromeTextView(Context context) {
        super(context);
    }

    public ChromeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Restyles the view at once when a style is already set.
     */
    public void setTextType(int textType) {
        _textType = textType;
        // Before any style arrives, only the type is recorded; setCustomStyle applies it later.
        if (_styleDescriptor != null) {
            applyStyle();
        }
    }

    public int getTextType() {
        return _textType;
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
        // A null style restyles nothing, so the view keeps its last look.
        if (ccsd != null) {
            applyStyle();
        }
    }

    private void applyStyle() {
        // Restoring the layout's look first stops a field left null in the new type from keeping
        // the previous type's value, such as a highlighted colour after switching back to normal.
        // It also keeps a repeated fade from compounding.
        if (_defaultTextColors == null) {
            _defaultTextColors = getTextColors();
            _defaultTypeface = getTypeface();
        } else {
            setTextColor(_defaultTextColors);
            setTypeface(_defaultTypeface);
        }
        applyTextStyle(this, _textType, _styleDescriptor, _fontUtils);
    }

    /**
     * Sets the colour, opacity, face and size of the given type on any text view. Fields the style
     * leaves null keep the view's own; an opacity without a colour fades the view's current colour.
     */
    public static void applyTextStyle(TextView textView, int textType, ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // A null style changes nothing.
        if (ccsd == null) {
            return;
        }
        Integer color = textType == TYPE_HIGHLIGHT ? ccsd.fontColorHighlighted : ccsd.fontColor;
        Float opacity = textType == TYPE_HIGHLIGHT ? ccsd.fontOpacityHighlighted : ccsd.fontOpacity;
        String face = textType == TYPE_HIGHLIGHT ? ccsd.fontFaceHighlighted : ccsd.fontFace;

        if (color != null) {
            textView.setTextColor(opacity != null ? ColorUtils.setAlpha(color, opacity) : color);
        } else if (opacity != null) {
            // Because applyStyle restores the layout colour first, the fade starts from that
            // colour.
            textView.setTextColor(ColorUtils.setAlpha(textView.getCurrentTextColor(), opacity));
        }
        if (face != null) {
            // fontUtils must be non-null whenever the style names a face.
            textView.setTypeface(fontUtils.getFontFace(face));
        }
        if (ccsd.fontSize != null) {
            textView.setTextSize(ccsd.fontSize);
        }
    }
}
