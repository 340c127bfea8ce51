/*
 * A preference category whose bound view is styled from a chrome style descriptor and font helper.
 * setCustomStyle stores both and calls notifyChanged so the hierarchy binds the view again.
 * onBindView then passes the view to ChromePreference.bindStyle with the highlight text type.
 */
package nz.co.synenex.fomo.nelsonmarlb.chrome.prefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeView;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

/**
 * A settings section header styled from the chrome style; its title takes the highlighted font.
 */
public class ChromePreferenceCategory extends PreferenceCategory implements ChromeView {

    /**
     * Both stay null until setCustomStyle runs, and onBindView passes them on as they are, null
     * included.
     */
    private ChromeStyleDescriptor _styleDescriptor = null;
    private FontUtils _fontUtils = null;

    public ChromePreferenceCategory(Context context) {
        super(context);
    }

    public ChromePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
        // A style that arrives after the view was first shown still reaches it, because
        // notifyChanged leads to a new onBindView.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ChromePreference.bindStyle(view, ChromeTextView.TYPE_HIGHLIGHT, _styleDescriptor, _fontUtils);
    }
}
