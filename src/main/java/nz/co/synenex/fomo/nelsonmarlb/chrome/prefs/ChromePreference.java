package nz.co.synenex.fomo.nelsonmarlb.chrome.prefs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.preference.Preference;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeView;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

/**
 * A settings row styled from the chrome style. The style is kept and applied each time the row's
 * view is bound, since the list recycles row views.
 */
public class ChromePreference extends Preference implements ChromeView {

    private ChromeStyleDescriptor _styleDescriptor = null;
    private FontUtils _fontUtils = null;

    public ChromePreference(Context context) {
        super(context);
    }

    public ChromePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
        // notifyChanged makes the list rebind the row, so the new style shows.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Applied on every bind, because a recycled row view carries no style of its own.
        bindStyle(view, ChromeTextView.TYPE_NORMAL, _styleDescriptor, _fontUtils);
    }

    /**
     * Styles a bound row: the title with the font of titleType, the summary with the plain font
     * colour and face, and a check box, if the row has one, with the primary colour.
     */
    static void bindStyle(View view, int titleType, ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd == null) {
            return;
        }
        // These are the stock preference layout ids. A custom layout without them just skips that
        // part.
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            ChromeTextView.applyTextStyle(title, titleType, ccsd, fontUtils);
        }
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            // The summary always takes the plain colour and face, whatever titleType is. Opacity
            // and size are not applied to it.
            if (ccsd.fontColor != null) {
                summary.setTextColor(ccsd.fontColor);
            }
            if (ccsd.fontFace != null) {
                summary.setTypeface(fontUtils.getFontFace(ccsd.fontFace));
            }
        }
        View checkBox = view.findViewById(android.R.id.checkbox);
        // The instanceof check skips a missing view or one of another type. CompoundButtonCompat
        // applies the tint on older API levels too.
        if (checkBox instanceof CompoundButton && ccsd.primaryColor != null) {
            CompoundButtonCompat.setButtonTintList((CompoundButton) checkBox, ColorStateList.valueOf(ccsd.primaryColor));
        }
    }
}
